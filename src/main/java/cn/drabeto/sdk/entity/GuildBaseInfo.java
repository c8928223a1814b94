/*
 * A singleton keeps the SDK context, the login key and the current account, and each public Params
 * method builds one request map. base adds type, game_id, project_id, simulator and time; account
 * adds user_name and password. signed then drops null values and adds a sign field computed over
 * the rest. init must run first, because getMetaUrl and registerReportParams read the stored
 * context and signing uses the stored key. logMap holds the credentials of the login in progress,
 * separate from the account fields; clearLogMap empties both.
 */
package cn.drabeto.sdk.entity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.drabeto.sdk.common.utils.DevUtil;
import cn.drabeto.sdk.pay.entity.ChargeResult;
import cn.drabeto.sdk.utils.JudgeSimulatorUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the game id, the login key and the logged-in account, and builds every request that goes
 * to the platform server. Each request carries its action under "type" and is signed with the
 * login key.
 */
public class GuildBaseInfo {
    /**
     * Static so that other classes can read it directly. init sets it, and every request copies
     * it.
     */
    public static String game_id = "";
    /**
     * Session.clear sets this back to false. FancyManager.onResume brings the float ball back only
     * while it is true.
     */
    public static boolean isGuildLogin = false;

    private static GuildBaseInfo instance;
    private Context context;
    private String loginKey = "";
    private String userName = "";
    private String password = "";
    private String userId = "";
    private final Map<String, String> logMap = new HashMap<String, String>();

    public static synchronized GuildBaseInfo getInstance() {
        if (instance == null) {
            instance = new GuildBaseInfo();
        }
        return instance;
    }

    public void init(Context context, String gameId, String loginKey) {
        // The application context is kept, so the singleton does not hold on to the activity that
        // was passed in.
        this.context = context.getApplicationContext();
        game_id = gameId;
        // A null key is stored as empty text, so sign never appends the word null.
        this.loginKey = loginKey == null ? "" : loginKey;
    }

    /** The same current account that setAccountInfo keeps. */
    public static void setAcctsInfo(String name, String uid, String pass) {
        // The arguments arrive as name, uid, pass and are passed on in the order name, pass, uid.
        getInstance().setAccountInfo(name, pass, uid);
    }

    /** A manifest meta-data value as text, or "" when it is absent. */
    public String getMetaUrl(String key) {
        // Before init no context is stored, so every key reads as absent.
        if (context == null) {
            return "";
        }
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(key);
            // Non-text meta-data is turned into its text form. For example, an integer 1 gives
            // "1".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Records the login in progress. getSmscodeParamsWithPassGuide reads plat_user_name from this
     * map.
     */
    public void SetLoginAuMess(String name, String pass, String auth) {
        logMap.put("plat_user_name", name);
        logMap.put("password", pass);
        logMap.put("auth", auth);
    }

    public Map<String, String> GetLoginAuMess() {
        // The live map is returned, not a copy, so later puts and clearLogMap show through to
        // anyone holding it.
        return logMap;
    }

    public void clearLogMap() {
        logMap.clear();
        userName = "";
        password = "";
        userId = "";
    }

    public void setAccountInfo(String name, String pass, String uid) {
        userName = name;
        password = pass;
        userId = uid;
    }

    public void ResetPassword(String pass) {
        password = pass;
        // The stored login password is changed only if one was recorded, so a reset never adds a
        // password entry to an empty map.
        if (logMap.containsKey("password")) {
            logMap.put("password", pass);
        }
    }

    private Map<String, String> base(Context context, String type) {
        // A new map is made on each call, so callers can add fields without affecting other
        // requests. time is in whole seconds; for example, 12345678 ms gives "12345".
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", type);
        map.put("game_id", game_id);
        map.put("project_id", DevUtil.getProjectId(context));
        map.put("simulator", JudgeSimulatorUtil.simulatorParams(context));
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return map;
    }

    /** md5 of the fields sorted by name as k=v&..., followed by key=<login key>. */
    public static String sign(Map<String, String> map, String key) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by String.compareTo, so the field order does not depend on the
        // HashMap. Any existing sign entry is skipped. For example, {type=a, game_id=7} becomes
        // the MD5 of game_id=7&type=a&key=K, where K is the login key.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                // A null value is signed as empty text. signed removes nulls first, so this
                // matters only for maps passed to sign directly.
                sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('&');
            }
        }
        return DevUtil.md5Encode(sb.append("key=").append(key).toString());
    }

    private Map<String, String> signed(Map<String, String> map) {
        // Nulls are removed through the iterator, because removing through the map while iterating
        // would throw ConcurrentModificationException. Dropping them before signing keeps the
        // signed fields and the sent fields the same.
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == null) {
                it.remove();
            }
        }
        // sign is computed after the nulls are gone. Because sign skips its own entry, signing the
        // same map again gives the same value.
        map.put("sign", sign(map, loginKey));
        return map;
    }

    private Map<String, String> account(Context context, String type, String name, String pass) {
        // Builds on base, so account requests carry the shared fields plus the credentials. A null
        // pass is later removed by signed and is not sent.
        Map<String, String> map = base(context, type);
        map.put("user_name", name);
        map.put("password", pass);
        return map;
    }

    public Map<String, String> getRegisterSmsCodeParamsGuide(Context context, String phone, String type) {
        Map<String, String> map = base(context, type);
        map.put("phone", phone);
        return signed(map);
    }

    /** The same code request, naming the account that is logging in. */
    public Map<String, String> getSmscodeParamsWithPassGuide(Context context, String phone, String type) {
        Map<String, String> map = base(context, type);
        map.put("phone", phone);
        // The name is taken from logMap, so SetLoginAuMess must run first. Without it the value is
        // null and signed leaves the field out.
        map.put("user_name", logMap.get("plat_user_name"));
        return signed(map);
    }

    public Map<String, String> buildgetBindParamsMain(Context context, String phone, String type, String code, String userId) {
        Map<String, String> map = base(context, type);
        map.put("phone", phone);
        map.put("code", code);
        map.put("user_id", userId);
        return signed(map);
    }

    public Map<String, String> getOneKeyMaybeNoPassParamGuild(Context context, String name, String pass, String type) {
        return signed(account(context, type, name, pass));
    }

    public Map<String, String> getRegisterNoPhoneparamsGuild(Context context, String name, String pass, String type) {
        return signed(account(context, type, name, pass));
    }

    public Map<String, String> phoneRegisterParams(Context context, String phone, String pass, String code, String type) {
        // Phone registration uses the phone number as the account name.
        return getQuickRegisterParamsGuild(context, phone, pass, code, type, phone);
    }

    public Map<String, String> getQuickRegisterParamsGuild(Context context, String phone, String pass, String code, String type, String name) {
        Map<String, String> map = account(context, type, name, pass);
        map.put("phone", phone);
        map.put("code", code);
        return signed(map);
    }

    public Map<String, String> getFindPassUserListParams(Context context, String phone, String code, String type) {
        Map<String, String> map = base(context, type);
        map.put("phone", phone);
        map.put("code", code);
        return signed(map);
    }

    public Map<String, String> resetPassParams(Context context, String phone, String userId, String code, String pass, String type) {
        Map<String, String> map = base(context, type);
        map.put("phone", phone);
        map.put("user_id", userId);
        map.put("code", code);
        map.put("password", pass);
        return signed(map);
    }

    public Map<String, String> realParamReq(Context context, String name, String pass, String realName, String idCard, String type) {
        Map<String, String> map = account(context, type, name, pass);
        map.put("real_name", realName);
        map.put("id_card", idCard);
        return signed(map);
    }

    public Map<String, String> chargeParams(Context context, int paymentId, int money, String propsId, String desc, String ext, String cpData) {
        Map<String, String> map = base(context, "create_charge");
        // user_id comes from setAccountInfo, so before a login it still holds its initial value.
        // money is sent as whole-number text; for example, 600 gives "600".
        map.put("user_id", userId);
        map.put("payment_id", String.valueOf(paymentId));
        map.put("money", String.valueOf(money));
        map.put("props_id", propsId);
        map.put("item_desc", desc);
        map.put("ext", ext);
        map.put("cp_data", cpData);
        return signed(map);
    }

    public Map<String, String> chargeResultParams(Context context, ChargeResult result) {
        Map<String, String> map = base(context, "charge_result");
        map.put("user_id", userId);
        // The whole result travels as a single JSON text field built by ChargeResult.buildJson.
        map.put("result", result.buildJson().toString());
        return signed(map);
    }

    public Map<String, String> roleParams(Context context, Bundle role, String event) {
        Map<String, String> map = base(context, "role_report");
        map.put("user_id", userId);
        map.put("event", event);
        // Every key of the role bundle becomes a field, and a key equal to a base field such as
        // type replaces it. getString gives null for values that are not strings, and signed then
        // drops them.
        for (String key : role.keySet()) {
            map.put(key, role.getString(key));
        }
        return signed(map);
    }

    public Map<String, String> registerReportParams(int code, String method) {
        // The context kept by init is used instead of a parameter, so init must have run before
        // this is called.
        Map<String, String> map = base(context, "register_report");
        map.put("code", String.valueOf(code));
        map.put("method", method);
        return signed(map);
    }
}
