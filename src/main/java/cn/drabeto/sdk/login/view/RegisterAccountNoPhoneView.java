/*
 * Shows a registration form for an account name and password without a phone number, checks the
 * input and sends the registration request off the main thread. Clicks reach onClick, which drops
 * rapid repeats, checks the agreement box where required and calls startToRegister, which builds
 * the request map, runs an SdkAsyncTask and shows a waiting dialog. On a success code,
 * onPostExecute stores the account in DBHelper, AccountHelper and static login state. It then
 * reports login success or pushes a real-name or phone-binding view. Other navigation goes through
 * the IActivityManager view stack.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.CheckLoginStateUtil;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountNoPhoneView extends BaseView {

    /**
     * Matched as substrings of the API_URL meta value in needCheckBoxAgreeMent; either one makes
     * the agreement checkbox mandatory.
     */
    private static final String DAIMIAO = "daimiao";
    private static final String BA_YOU = "bayou";

    private EditText normal_username_input;
    private EditText normal_password_input;
    private Context mContext;
    private ImageView guild_passseen;
    private IActivityManager activityMgr;

    private Activity ownerActivity;

    private DBHelper dbHelper;
    /**
     * Stays null until the first registration attempt passes local checks, which is why
     * stopSyncTask tests it before cancelling.
     */
    private SdkAsyncTask<String> registerAsyncTask = null;

    /**
     * Time in milliseconds of the last click seen by onClick, including ignored ones; starting at
     * 0 lets the first click through.
     */
    private long lastTime = 0;

    private LinearLayout ll_agreement;
    private ImageView cb_agreement;
    private TextView link_agreement;
    private TextView tv_agreement;
    /**
     * Toggled by taps on cb_agreement; starts false, so a required agreement must be ticked at
     * least once before registering.
     */
    private boolean agreementSelected;
    /**
     * Set once at the end of initView; when false, verifyCheckBox always passes and the agreement
     * row is hidden.
     */
    private boolean needCheckBox;

    public RegisterAccountNoPhoneView(Activity owner, IActivityManager activityMgr) {
        // The layout is inflated from the owner's base context, while the Activity itself is kept
        // for views and tasks that need an Activity.
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_registeraccountnophone"));
        mContext = owner.getBaseContext();
        this.activityMgr = activityMgr;
        ownerActivity = owner;

        // dbHelper and initView are set up only here; the single-argument constructor builds no
        // widgets and leaves activityMgr null, so clicks and registration need this constructor.
        dbHelper = DBHelper.getInstance(mContext);
        initView();
    }

    public RegisterAccountNoPhoneView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The shared flag sifReturnLoginView is true only while this view is attached, since
        // onDetachedFromWindow clears it again.
        postInvalidate();
        CommMessage.sifReturnLoginView = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CommMessage.sifReturnLoginView = false;
    }

    private void initView() {
        findViewById(ResUtil.getId(mContext, "guild_mobile_regist1")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_login_confirm_me")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_login_cancle_me")).setOnClickListener(this);

        normal_username_input = (EditText) this.findViewById(ResUtil.getId(mContext, "guild_login_username_et"));
        // IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from switching to its full-screen editor,
        // so the form stays visible in landscape.
        normal_username_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        normal_username_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        //禁止输入特殊符号
        normal_username_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 删除特殊字符.
                String content = normal_username_input.getText().toString();
                // Any character outside ASCII letters and digits is removed, e.g. typing "ab c!"
                // leaves "abc"; the trim is a no-op after that.
                String all = "[^a-zA-Z0-9]";
                Pattern allPattern = Pattern.compile(all);
                Matcher allMatchers = allPattern.matcher(content);
                String deletesome = allMatchers.replaceAll("").trim();
                // Setting the cleaned text fires onTextChanged again, but the second pass finds
                // nothing to remove, so this comparison stops the loop; the cursor is moved to the
                // end because setText resets it.
                if (!content.equals(deletesome)) {
                    normal_username_input.setText(deletesome);
                    normal_username_input.setSelection(deletesome.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        normal_password_input = (EditText) this.findViewById(ResUtil.getId(mContext, "guild_normal_regist_mess"));
        normal_password_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // 禁止输入特殊符号

        normal_password_input.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start, int before, int count) {
                        // Same filter as the username field: only ASCII letters and digits
                        // survive, so the password can never hold symbols or spaces.
                        String content = normal_password_input.getText().toString();
                        String all = "[^a-zA-Z0-9]";
                        Pattern allPattern = Pattern.compile(all);
                        Matcher allMatchers = allPattern.matcher(content);
                        String deletesome = allMatchers.replaceAll("").trim();
                        if (!content.equals(deletesome)) {
                            normal_password_input.setText(deletesome);
                            normal_password_input.setSelection(deletesome.length());
                        }
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
        TextView register_tologin =
                (TextView) this.findViewById(ResUtil.getId(mContext, "guild_hadaccount_tologin"));
        register_tologin.setOnClickListener(this);
        guild_passseen = (ImageView) this.findViewById(ResUtil.getId(mContext, "guild_passseen"));
        // Selected means the password is currently hidden; onClick flips this state together with
        // the icon and the input type.
        guild_passseen.setSelected(true);
        guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
        guild_passseen.setOnClickListener(this);

        ll_agreement = (LinearLayout) findViewById(ResUtil.getId(mContext, "ll_agreement"));
        cb_agreement = (ImageView) findViewById(ResUtil.getId(mContext, "cb_agreement"));
        cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
        // Only the icon tracks agreementSelected; the red warning colour set by verifyCheckBox is
        // not reset here.
        cb_agreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                agreementSelected = !agreementSelected;
                if (agreementSelected) {
                    cb_agreement.setImageResource(
                            ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
                } else {
                    cb_agreement.setImageResource(
                            ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
                }
            }
        });
        link_agreement = (TextView) findViewById(ResUtil.getId(mContext, "link_agreement"));
        tv_agreement = (TextView) findViewById(ResUtil.getId(mContext, "tv_agreement"));
        // Must run after link_agreement and ll_agreement are found, because needCheckBoxAgreeMent
        // either wires the link or hides the row.
        needCheckBox = needCheckBoxAgreeMent();
    }

    private boolean needCheckBoxAgreeMent() {
        // Decides from the API_URL meta value whether the agreement must be ticked; when it must,
        // the link opens the agreement web page for the current game_id, otherwise the whole
        // agreement row is hidden.
        String apiUrl = GuildBaseInfo.getInstance().getMetaUrl("API_URL");
        if (apiUrl.contains(DAIMIAO) || apiUrl.contains(BA_YOU)) { //只有特定接口地址才需要勾选协议
            link_agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.launchAgreementWebView(RegisterAccountNoPhoneView.this.getContext(), GuildBaseInfo.game_id);
                }
            });
            return true;
        } else {
            ll_agreement.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Blocks registration only when the agreement is required and unticked, showing a toast and
     * turning the agreement text red; returns true in every other case.
     */
    private boolean verifyCheckBox() {
        if (needCheckBox && !agreementSelected) {
            Toast.makeText(getContext(), "请先确认已阅读《游戏服务协议》", Toast.LENGTH_LONG).show();
            tv_agreement.setTextColor(Color.parseColor("#FF0000"));
            return false;
        }
        return true;
    }

    /**
     * Checks run in order: username, then password, then network, each failing check showing its
     * own toast and stopping. Only when all pass is the request map built and the task started.
     */
    private void startToRegister() {
        // 对用户输入的账号密码进行非空验证
        String uname = normal_username_input.getText().toString().trim();
        String upass = normal_password_input.getText().toString().trim();
        if (Checker.checkUsername(uname, getContext()).equals(Checker.IS_OK)) {
            if (Checker.checkPassword(upass, getContext()).equals(Checker.IS_OK)) {
                if (NetworkImpl.isNetworkConnected(getContext())) {
                    final Map<String, String> regMap =
                            GuildBaseInfo.getInstance()
                                    .getRegisterNoPhoneparamsGuild(
                                            getContext(), uname, upass, "register");
                    // A null parameter map stops here, before any task is created or waiting
                    // dialog shown.
                    if (regMap == null) {
                        Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    registerAsyncTask =
                            new SdkAsyncTask<String>() {

                                @Override
                                protected String doInBackground() {
                                    return HttpReq.doGuildRequest(regMap);
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    // The waiting dialog is closed before the response is
                                    // examined, so it is also gone for failure codes, unparsable
                                    // JSON or an empty data block.
                                    activityMgr.cancelWaitingDialog();
                                    if (!TextUtils.isEmpty(result)) {
                                        Log.e("regisrst", "regisrst" + result);
                                        try {
                                            JSONObject root = new JSONObject(result);
                                            // The state field holds JSON text rather than a nested
                                            // object, so it is read as a string and parsed a
                                            // second time.
                                            String stateStr = root.getString("state");
                                            JSONObject stateJson = new JSONObject(stateStr);
                                            int code = stateJson.getInt("code");
                                            String msg = stateJson.optString("msg");
                                            // Only code 1 counts as success; any other code shows
                                            // the server's msg text to the user.
                                            switch (code) {
                                                case 1:
                                                    String dataStr = root.optString("data");
                                                    // An empty data string on a success code leaves the
                                                    // form unchanged, with no toast and no navigation.
                                                    if (!TextUtils.isEmpty(dataStr)) {
                                                        JSONObject dataJson = new JSONObject(dataStr);
                                                        String userid = dataJson.optString(
                                                                "id");
                                                        String ticket = dataJson.optString(
                                                                "ticket");
                                                        // optInt yields 0 when expires_in is missing, so the
                                                        // login result then carries the string "0".
                                                        String expires_in =
                                                                dataJson.optInt("expires_in")
                                                                        + "";
                                                        // The float window URL is saved only when present,
                                                        // so an earlier saved value is kept when the
                                                        // response omits it.
                                                        if (!TextUtils.isEmpty(dataJson.optString("float_window_url"))) {
                                                            SpMmkvUtils.putValue(getOwnerActivity(), SpMmkvUtils.KEY_HTTPS_FLOAT_URL, dataJson.getString("float_window_url"));
                                                        }
                                                        MoneyDiscountHelper.applyDiscountValue(RegisterAccountNoPhoneView.this.getContext(), dataJson);
                                                        FancyManager.getInstance().CallRegister(0, "mobile");
                                                        DBHelper.SDK_ACCOUNT sdk_acct =
                                                                new DBHelper.SDK_ACCOUNT();
                                                        sdk_acct.auto_login = 1;
                                                        sdk_acct.user_name = uname;
                                                        sdk_acct.user_password = upass;
                                                        sdk_acct.is_valid =
                                                                AccountHelper.ACCOUNT_VALID;
                                                        sdk_acct.user_id = userid;
                                                        // The account row is updated when already present
                                                        // and inserted otherwise, so re-registering the same
                                                        // name does not add a second row.
                                                        if (dbHelper.isAccountPresent(sdk_acct)) {
                                                            dbHelper.updateAccount(sdk_acct);
                                                        } else {
                                                            dbHelper.insertNewAccount(sdk_acct);
                                                        }
                                                        AccountHelper.Local_Account localAccount =
                                                                new AccountHelper.Local_Account();
                                                        localAccount.username = uname;
                                                        localAccount.password = upass;
                                                        localAccount.isValid =
                                                                AccountHelper.ACCOUNT_VALID;
                                                        AccountHelper.updateLocalAccounts(
                                                                localAccount);
                                                        AccountHelper.updateLocalAccounts(
                                                                new AccountHelper.Local_Account(
                                                                        uname,
                                                                        upass,
                                                                        AccountHelper.ACCOUNT_VALID,
                                                                        System.currentTimeMillis()));
                                                        // Built here, before the auth checks, because both
                                                        // the direct success path and BindPhoneMustView
                                                        // receive it.
                                                        QdLoginResult loginResult =
                                                                new QdLoginResult(
                                                                        userid,
                                                                        uname,
                                                                        ticket,
                                                                        expires_in,
                                                                        "0",
                                                                        "1");
                                                        CommMessage.currentUserName = uname;
                                                        CommMessage.currentPassword = upass;
                                                        GuildBaseInfo.getInstance()
                                                                .SetLoginAuMess(
                                                                        uname,
                                                                        upass,
                                                                        LoginSwitchManage
                                                                                .getInstance()
                                                                                .result_authenticate
                                                                                + "");
                                                        GuildBaseInfo.getInstance()
                                                                .setAccountInfo(uname, upass, userid);
                                                        GuildBaseInfo.setAcctsInfo(uname, userid, upass);

                                                        // The real type stays "register" for the views
                                                        // pushed below; it changes to "login" only when no
                                                        // further verification is needed.
                                                        CommMessage.setRealType("register");
                                                        // 此时要对游戏是否处于实名登录进行处理.
                                                        boolean phoneAuth = false;
                                                        // getString throws JSONException when pop_reg_phone
                                                        // is absent, which lands in the catch below after
                                                        // the account has already been stored.
                                                        int is_auth = Integer.parseInt(dataJson.getString("pop_reg_phone"));
                                                        int is_realAuth = dataJson.optInt("pop_reg_idcard");
                                                        // Kept in GlobalConfig so later code can read the ID
                                                        // card requirement of this game.
                                                        GlobalConfig.sRegCard = is_realAuth; // 缓存游戏的idcard认证状态
                                                        int showAuthType = CheckLoginStateUtil.getState(is_auth, is_realAuth);
                                                        // Only the value 2 marks phone binding as forced;
                                                        // this flag is passed to BindPhoneMustView in the
                                                        // default branch.
                                                        if (is_auth == 2) {
                                                            phoneAuth = true;
                                                        }
                                                        LoginSwitchManage.getInstance().putPopupNotice(dataJson);
                                                        // showAuthType comes from
                                                        // CheckLoginStateUtil.getState: 0 finishes login at
                                                        // once, 1 and 2 both open RealViewMust, and any
                                                        // other value opens BindPhoneMustView.
                                                        switch (showAuthType) {
                                                            case 0:
                                                                CommMessage.setRealType("login");
                                                                // Success is reported before the popup notice and
                                                                // before the dialog or activity is closed.
                                                                activityMgr.notifyLoginSuccess(loginResult);
                                                                // 登录成功后,显示弹框
                                                                activityMgr.showPopupNotice(dataJson);
                                                                activityMgr.finishDialogOrActivity();
                                                                break;
                                                            case 1:
                                                                //仅仅强制实名
                                                                activityMgr.pushViewToStack(new RealViewMust(getOwnerActivity(), activityMgr));
                                                                break;
                                                            case 2:
                                                                activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr));
                                                                break;
                                                            default:
                                                                //都要强制,就跳转到绑定手机
                                                                activityMgr.pushViewToStack(new BindPhoneMustView(getOwnerActivity(), activityMgr, phoneAuth, loginResult, upass, userid));
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    Toast.makeText(
                                                            RegisterAccountNoPhoneView.this.getContext(),
                                                            msg,
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            // Parse errors are only logged; the user gets no
                                            // toast, though the dialog is already closed.
                                            e.printStackTrace();
                                        }

                                    } else
                                        Toast.makeText(
                                                mContext,
                                                TipMessSingle.ten_networkerr,
                                                Toast.LENGTH_LONG)
                                                .show();
                                }

                                @Override
                                public Activity getOwnerActivity() {
                                    // Supplies the owner Activity to the task; the success path
                                    // also uses it when saving the float URL and building the next
                                    // views.
                                    return ownerActivity;
                                }
                            };
                    // The task starts before the waiting dialog is shown; onPostExecute closes
                    // that dialog when the request ends.
                    registerAsyncTask.execute();
                    activityMgr.showWaitingDialog();

                } else
                    Toast.makeText(getContext(), TipMessSingle.ten_networkerr, Toast.LENGTH_LONG)
                            .show();
            } else
                Toast.makeText(getContext(), TipMessSingle.four_passnil, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getContext(), TipMessSingle.four_usernil, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Any click within 1500 ms of the previous one is ignored and still moves lastTime, e.g.
        // clicks at 0, 1000 and 2000 ms handle only the first, because 2000 − 1000 is still under
        // 1500.
        long time = System.currentTimeMillis();
        if (time - lastTime < 1500) {
            lastTime = time;
            return;
        }
        lastTime = time;

        int id = v.getId();
        if (id == ResUtil.getId(mContext, "guild_mobile_regist1")) {// 手机号注册
            activityMgr.pushViewToStack(new QuickRegisterView(ownerActivity, activityMgr));

        } else if (id == ResUtil.getId(mContext, "guild_login_confirm_me")) {// 注册
            // The agreement check comes before startToRegister, so an unticked required agreement
            // never reaches the input checks or the network.
            if (verifyCheckBox()) {
                startToRegister();
            }

        } else if (id == ResUtil.getId(mContext, "guild_login_cancle_me")) {// 返回上一步
            Log.e("nophonecancel", "nophonecancel");
            // This view is popped before LoginView is pushed, so the login view replaces it on top
            // of the stack instead of stacking over it.
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));

        } else if (id == ResUtil.getId(mContext, "guild_hadaccount_tologin")) {// 已有账号去登录
            // Same pop-then-push as the cancel button, returning to a fresh LoginView.
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));

        } else if (id == ResUtil.getId(mContext, "guild_passseen")) {// 密码是否可视
            // Selected to deselected shows the password as plain text with the eye-off icon; the
            // other branch hides it again with the eye-on icon.
            if (guild_passseen.isSelected()) {
                guild_passseen.setSelected(false);
                guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
                normal_password_input.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                guild_passseen.setSelected(true);
                guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
                normal_password_input.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    @Override
    public void stopSyncTask(boolean interrupt) {
        // Nothing is cancelled when no registration has been started yet; interrupt is passed
        // straight through to the task's cancel.
        if (registerAsyncTask != null) {
            registerAsyncTask.cancel(interrupt);
        }
    }
}
