/*
 * Stand-in for the servers this SDK talks to, which cannot be had here: the platform's account and
 * pay server (sign-in and billing) and the QILIN aggregator's order server. It keeps accounts, sent
 * codes, phone bindings, real-name records, charges, orders and reports in memory and answers each
 * request from that store. Billing answers unpaid: only a test's own call (markPaid) pays a charge.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    /** Steps forced after register or login on accounts that lack them: 0 none, 1 may skip, 2 must. */
    public volatile int forceBind = 0;
    public volatile int forceReal = 0;
    public volatile int popupNotice = 0;
    public volatile int gameDiscount = 0;
    public volatile int discountBase = 100;

    public static class Account {
        public String id;
        public String name;
        public String password;
        public String phone;
        public String realName;
        public String idCard;
        public String ticket;
    }

    public static class Charge {
        public String orderId;
        public String userId;
        public int paymentId;
        public int money;
        public boolean paid;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    private final Map<String, Charge> charges = new HashMap<String, Charge>();
    /** Goods of the aggregator's catalogue by amount: {goodsId, goodsName}. */
    public final Map<String, String[]> goods = new HashMap<String, String[]>();
    public final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    public final List<Map<String, String>> roleReports = new ArrayList<Map<String, String>>();
    public final List<Map<String, String>> registerReports = new ArrayList<Map<String, String>>();
    private final Random random = new Random();
    private final String loginKey;
    private final HttpServer server;
    private int nextId = 10001;

    private StandInServer(int port, String loginKey) throws IOException {
        this.loginKey = loginKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/api", this::platform);
        server.createContext("/qilin/order", this::order);
        server.createContext("/", this::page);
        server.start();
    }

    public static StandInServer start(int port, String loginKey) throws IOException {
        return new StandInServer(port, loginKey);
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- what a test may look at or set ----

    public synchronized Account account(String name) {
        return accounts.get(name);
    }

    public synchronized Account addAccount(String name, String password) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.password = password;
        accounts.put(name, a);
        return a;
    }

    public synchronized String sentCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    public synchronized Charge charge(String orderId) {
        return charges.get(orderId);
    }

    public synchronized List<Charge> charges() {
        return new ArrayList<Charge>(charges.values());
    }

    /** The billing stand-in's one way to pay a charge. */
    public synchronized void markPaid(String orderId) {
        charges.get(orderId).paid = true;
    }

    // ---- the platform's account and pay server ----

    private void platform(HttpExchange ex) throws IOException {
        Map<String, String> p = form(read(ex));
        JsonObject answer;
        synchronized (this) {
            answer = p.containsKey("sign") && p.get("sign").equals(sign(p)) ? handle(p) : fail("签名错误");
        }
        send(ex, answer.toString());
    }

    private JsonObject handle(Map<String, String> p) {
        String type = String.valueOf(p.get("type"));
        switch (type) {
            case "login": return login(p);
            case "register": return register(p);
            case "send_phone_verify": return sendCode(p);
            case "set_phone": return setPhone(p);
            case "set_idcard": return setIdCard(p);
            case "phone_user_list": return phoneUserList(p);
            case "reset_password": return resetPassword(p);
            case "create_charge": return createCharge(p);
            case "charge_result": return chargeResult(p);
            case "role_report":
                roleReports.add(p);
                return ok(new JsonObject());
            case "register_report":
                registerReports.add(p);
                return ok(new JsonObject());
            default: return fail("未知请求: " + type);
        }
    }

    private JsonObject login(Map<String, String> p) {
        Account a = accounts.get(p.get("user_name"));
        if (a == null || !a.password.equals(p.get("password"))) {
            return fail("账号或密码错误");
        }
        JsonObject data = session(a);
        data.addProperty("need_bind_flag", a.phone == null ? forceBind : 0);
        data.addProperty("cm_flag", "0");
        data.addProperty("authenticate_flag", a.idCard == null ? forceReal : 0);
        return ok(data);
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.get("user_name");
        if (name == null || !name.matches("[a-zA-Z0-9]{6,20}") || p.get("password") == null || p.get("password").length() < 6) {
            return fail("账号或密码格式错误");
        }
        if (accounts.containsKey(name)) {
            return fail("该账号已被注册");
        }
        String phone = p.get("phone");
        if (phone != null && !useCode(phone, p.get("code"), true)) {
            return fail("验证码错误或已过期");
        }
        Account a = addAccount(name, p.get("password"));
        a.phone = phone;
        JsonObject data = session(a);
        data.addProperty("pop_reg_phone", String.valueOf(a.phone == null ? forceBind : 0));
        if (forceReal != 0) { // the id-card step is named only when one is asked for
            data.addProperty("pop_reg_idcard", String.valueOf(forceReal));
        }
        return ok(data);
    }

    private JsonObject sendCode(Map<String, String> p) {
        String phone = p.get("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail("手机号格式错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis())});
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        return ok(data);
    }

    /** A code is good when it is the last one sent to the phone and not older than its lifetime. */
    private boolean useCode(String phone, String code, boolean consume) {
        String[] sent = codes.get(phone);
        boolean good = sent != null && sent[0].equals(code)
                && System.currentTimeMillis() - Long.parseLong(sent[1]) < CODE_LIFETIME_MS;
        if (good && consume) {
            codes.remove(phone);
        }
        return good;
    }

    private Account byId(String id) {
        for (Account a : accounts.values()) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    private JsonObject setPhone(Map<String, String> p) {
        Account a = byId(p.get("user_id"));
        if (a == null) {
            return fail("账号不存在");
        }
        if (!useCode(p.get("phone"), p.get("code"), true)) {
            return fail("验证码错误或已过期");
        }
        a.phone = p.get("phone");
        JsonObject data = new JsonObject();
        data.addProperty("phone", a.phone);
        return ok(data);
    }

    private JsonObject setIdCard(Map<String, String> p) {
        Account a = accounts.get(p.get("user_name"));
        if (a == null || !a.password.equals(p.get("password"))) {
            return fail("账号或密码错误");
        }
        String name = p.get("real_name");
        if (name == null || name.trim().isEmpty()) {
            return fail("请输入真实姓名");
        }
        if (p.get("id_card") == null || !p.get("id_card").matches("\\d{17}[\\dXx]")) {
            return fail("身份证号码格式错误");
        }
        a.realName = name;
        a.idCard = p.get("id_card");
        return ok(sessionData(a));
    }

    private JsonObject phoneUserList(Map<String, String> p) {
        if (!useCode(p.get("phone"), p.get("code"), false)) {
            return fail("验证码错误或已过期");
        }
        JsonArray list = new JsonArray();
        for (Account a : new TreeMap<String, Account>(accounts).values()) {
            if (p.get("phone").equals(a.phone)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", a.id);
                item.addProperty("name", a.name);
                list.add(item);
            }
        }
        if (list.size() == 0) {
            return fail("该手机号未绑定账号");
        }
        JsonObject answer = ok(null);
        answer.add("data", list);
        return answer;
    }

    private JsonObject resetPassword(Map<String, String> p) {
        Account a = byId(p.get("user_id"));
        if (a == null || a.phone == null || !a.phone.equals(p.get("phone"))) {
            return fail("账号与手机号不匹配");
        }
        if (p.get("password") == null || p.get("password").length() < 6) {
            return fail("密码格式错误");
        }
        if (!useCode(p.get("phone"), p.get("code"), true)) {
            return fail("验证码错误或已过期");
        }
        a.password = p.get("password");
        return ok(new JsonObject());
    }

    /** Starts a new session (a new ticket) for the account. */
    private JsonObject session(Account a) {
        a.ticket = Long.toHexString(random.nextLong());
        return sessionData(a);
    }

    /** The account's current id and ticket, with what the SDK reads after a login. */
    private JsonObject sessionData(Account a) {
        JsonObject data = new JsonObject();
        data.addProperty("id", a.id);
        data.addProperty("ticket", a.ticket);
        data.addProperty("expires_in", 7200);
        data.addProperty("float_window_url", baseUrl() + "/float/center?uid=" + a.id);
        data.addProperty("game_discount", gameDiscount);
        data.addProperty("discount_base", discountBase);
        data.addProperty("popup_notice", popupNotice);
        data.addProperty("popup_notice_url", baseUrl() + "/notice?uid=" + a.id);
        return data;
    }

    private JsonObject createCharge(Map<String, String> p) {
        if (byId(p.get("user_id")) == null) {
            return fail("请先登录");
        }
        int money;
        try {
            money = Integer.parseInt(p.get("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            return fail("金额错误");
        }
        Charge c = new Charge();
        c.orderId = "DM" + (nextId++);
        c.userId = p.get("user_id");
        c.paymentId = Integer.parseInt(p.get("payment_id"));
        c.money = money;
        charges.put(c.orderId, c);
        JsonObject data = new JsonObject();
        data.addProperty("a", c.orderId);
        data.addProperty("b", "alipays://platformapi/startapp?order=" + c.orderId + "&fen=" + money);
        data.addProperty("e", "weixin://wxpay/bizpayurl?order=" + c.orderId + "&fen=" + money);
        return ok(data);
    }

    private JsonObject chargeResult(Map<String, String> p) {
        JsonObject query = JsonParser.parseString(p.get("result")).getAsJsonObject();
        Charge c = query.has("b") ? charges.get(query.get("b").getAsString()) : null;
        if (c == null) {
            return fail("订单不存在");
        }
        if (!c.paid) {
            return fail("订单未支付");
        }
        JsonObject data = new JsonObject();
        data.addProperty("a", c.orderId);
        return ok(data);
    }

    private String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.append("key=").append(loginKey).toString()
                    .getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject state = new JsonObject();
        state.addProperty("code", 1);
        state.addProperty("msg", "操作成功");
        JsonObject answer = new JsonObject();
        answer.add("state", state);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static JsonObject fail(String msg) {
        JsonObject state = new JsonObject();
        state.addProperty("code", 0);
        state.addProperty("msg", msg);
        JsonObject answer = new JsonObject();
        answer.add("state", state);
        return answer;
    }

    // ---- the aggregator's order server ----

    private void order(HttpExchange ex) throws IOException {
        Map<String, String> p = form(read(ex));
        JsonObject answer = new JsonObject();
        synchronized (this) {
            double amount;
            try {
                amount = Double.parseDouble(p.get("amount"));
            } catch (RuntimeException e) {
                amount = 0;
            }
            if (amount <= 0) {
                answer.addProperty("code", 0);
                answer.addProperty("msg", "订单金额错误");
            } else {
                p.put("order_id", "QL" + (nextId++));
                orders.add(p);
                String[] item = goods.get(p.get("amount"));
                JsonObject data = new JsonObject();
                data.addProperty("order_id", p.get("order_id"));
                data.addProperty("goodsId", item == null ? "" : item[0]);
                data.addProperty("goodsName", item == null ? "" : item[1]);
                answer.addProperty("code", 1);
                answer.addProperty("msg", "ok");
                answer.add("data", data);
            }
        }
        send(ex, answer.toString());
    }

    /** The pages the SDK opens (user center, notice, agreement, customer service). */
    private void page(HttpExchange ex) throws IOException {
        send(ex, "<html><body><h3>stand-in page</h3><p>" + ex.getRequestURI().getPath() + "</p></body></html>");
    }

    private static String read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8"
                : "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The port of API_URL and the login key, as the manifest gives them to the SDK. */
    public static StandInServer fromManifest(File manifest) throws IOException {
        String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        return start(Integer.parseInt(meta(xml, "API_URL").replaceAll(".*:(\\d+).*", "$1")), meta(xml, "DMLoginKey"));
    }

    private static String meta(String xml, String name) {
        Matcher m = Pattern.compile("android:name=\"" + name + "\"\\s+android:value=\"([^\"]*)\"").matcher(xml);
        if (!m.find()) {
            throw new IllegalArgumentException("no meta-data " + name);
        }
        return m.group(1);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = fromManifest(new File(args.length > 0 ? args[0] : "src/main/AndroidManifest.xml"));
        System.out.println("stand-in server on " + s.baseUrl());
    }
}
