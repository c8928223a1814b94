/*
 * Runs the phone-based account registration screen, which collects account, password, phone number
 * and SMS code. Account and password input is filtered down to ASCII letters and digits as it is
 * typed. The send-code button checks the fields and requests an SMS code, then starts a 55-second
 * countdown: a Timer thread posts ticks to the Handler, which updates the button. The confirm
 * button checks the agreement and fields, then sends the register request. On success the account
 * is saved locally and in shared session state, and the screen routes to login completion, a
 * real-name view or a phone-binding view.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountView extends BaseView{
    /**
     * Substrings matched against the API_URL meta value; if either one appears, the agreement row
     * stays visible and must be ticked before registering.
     */
    private static final String DAIMIAO = "daimiao";
    private static final String BA_YOU = "bayou";
    private EditText bb_user_txt,bb_password_txt,bb_mobile_txt,bb_mess_code;
    private Context mContext;
    private DBHelper dbHelper;
    /**
     * Holds whichever request started last, send-code or register, since both methods assign it;
     * stopSyncTask cancels only this task.
     */
    private SdkAsyncTask<String> registerPhoneAsyncTask;
    private SdkAsyncTask<String> registerAsyncTask=null;
    private TextView guild_callcustom,guild_certification,registsure,mSendMess,link_agreement,tv_agreement;
    private ImageView registcancle,et_eye,cb_agreement;

    private LinearLayout ll_agreement;
    /**
     * Computed once at the end of initView and not recomputed afterwards.
     */
    private boolean needCheckBox;
    /**
     * Starts false and is flipped by each tap on the agreement image.
     */
    private boolean agreementSelected;
    /**
     * Refreshed from the password field by both request methods; the register callback reads it
     * when the response arrives, so it holds the value from the latest of those calls.
     */
    private String originalPassword;
    /**
     * Time of the previous click routed through onClick, used for the 1500 ms debounce.
     */
    private long lastTime =0;
    private IActivityManager activityMgr;
    private Activity ownerActivity;
    /**
     * A fresh Timer is created for each successful code send; the Handler cancels it when the
     * countdown reaches zero.
     */
    private Timer timer;
    private Handler handler;
    /**
     * Filled from the register response and combined with pop_reg_phone to pick the next screen.
     */
    private int popRegIdcard = 0;
    /**
     * Does not run initView or create the handler, so the view fields and handler stay null with
     * this constructor.
     */
    public RegisterAccountView(Context context) {
        super(context);
    }

    /**
     * Resources and the DBHelper come from the activity's base context. initView runs before the
     * handler exists, and the no-argument Handler binds to the Looper of the thread running this
     * constructor, which is where countdown messages are handled.
     */
    public RegisterAccountView(Activity ownerActivity,IActivityManager activityMgr) {
        super(ownerActivity.getBaseContext(), ResUtil.getLayoutId(ownerActivity.getBaseContext(), "guild_registeraccount"));
        mContext = ownerActivity.getBaseContext();
        this.activityMgr = activityMgr;
        this.ownerActivity=ownerActivity;
        dbHelper = DBHelper.getInstance(mContext);
        initView();
        handler = new Handler(){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
              // msg.what is the remaining seconds sent by the Timer task: 55, 54 … 1 show the
              // padded countdown (5 becomes "05"), and the final 0 re-enables the button and stops
              // the timer.
              if(msg.what>0){
                  //倒计时显示
                  mSendMess.setText(String.format("请%02d秒后重试",msg.what));
              }else{
                  //倒计时结束
                  mSendMess.setText("重新获取");
                  mSendMess.setEnabled(true);
                  // Later sends may call cancel on this same Timer again; Timer.cancel has no
                  // effect after the first call.
                  timer.cancel();
              }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postInvalidate();
        // Shared flag that is true only while this view is attached and reset on detach.
        CommMessage.sifReturnLoginView = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CommMessage.sifReturnLoginView = false;
    }

    private void initView()
    {
        mSendMess = (TextView) this.findViewById(ResUtil.getId(mContext,"bb_code_send"));
        mSendMess.setOnClickListener(this);
        mSendMess.setClickable(true);
        registsure = (TextView) this.findViewById(ResUtil.getId(mContext,"bb_register_confirm"));
        registsure.setOnClickListener(this);
        registcancle = (ImageView) this.findViewById(ResUtil.getId(mContext,"bb_register_cancle"));
        registcancle.setOnClickListener(this);
        bb_user_txt = (EditText) this.findViewById(ResUtil.getId(mContext, "et_account"));
        // The email-address variation only picks the keyboard layout; the watcher below decides
        // which characters survive.
        bb_user_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        bb_user_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String userinfo = bb_user_txt.getText().toString();
                Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
                Matcher matcher = pattern.matcher(userinfo);
                String str = matcher.replaceAll("").trim();
                if (!userinfo.equals(str)) {
                    bb_user_txt.setText(str);
                    bb_user_txt.setSelection(str.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        bb_password_txt = (EditText) this.findViewById(ResUtil.getId(mContext,"et_pass"));
        bb_password_txt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prevents the full-screen extract editor from replacing the layout, which some keyboards
        // use in landscape.
        bb_password_txt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        bb_password_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String playpassinfo = bb_password_txt.getText().toString();
                Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
                Matcher matcher = pattern.matcher(playpassinfo);
                String str = matcher.replaceAll("").trim();
                if (!playpassinfo.equals(str)) {
                    bb_password_txt.setText(str);
                    bb_password_txt.setSelection(str.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bb_mobile_txt = (EditText) this.findViewById(ResUtil.getId(mContext, "et_phone"));
        bb_mess_code = (EditText) this.findViewById(ResUtil.getId(mContext,"et_iden"));

        guild_callcustom = (TextView) this.findViewById(ResUtil.getId(mContext, "guild_callcustom"));
        guild_certification = (TextView) this.findViewById(ResUtil.getId(mContext, "guild_certification"));
        guild_callcustom.setOnClickListener(this);
        guild_certification.setOnClickListener(this);
        et_eye = (ImageView) this.findViewById(ResUtil.getId(mContext, "et_eye"));
        // Selected means the password is masked. Each tap flips the state, swaps the icon and
        // switches between the visible and hidden password input types.
        et_eye.setSelected(true);
        et_eye.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
        et_eye.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_eye.isSelected()) {
                    et_eye.setSelected(false);
                    et_eye.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
                    bb_password_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    et_eye.setSelected(true);
                    et_eye.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
                    bb_password_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });
        ll_agreement = (LinearLayout) this.findViewById(ResUtil.getId(mContext, "ll_agreement"));
        cb_agreement = (ImageView) this.findViewById(ResUtil.getId(mContext, "cb_agreement"));
        // Starts with the unselected icon to match agreementSelected starting false.
        cb_agreement.setImageResource(ResUtil.getDrawableId(mContext,"fancy_icon_unselected"));
        cb_agreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementSelected = !agreementSelected;
                if (agreementSelected) {
                    cb_agreement.setImageResource(ResUtil.getDrawableId(mContext,"fancy_icon_selected"));
                } else {
                    cb_agreement.setImageResource(ResUtil.getDrawableId(mContext,"fancy_icon_unselected"));
                }
            }
        });
        link_agreement = (TextView) this.findViewById(ResUtil.getId(mContext, "link_agreement"));
        tv_agreement = (TextView) this.findViewById(ResUtil.getId(mContext, "tv_agreement"));
        // Must run after ll_agreement and link_agreement are looked up, because the method either
        // wires the link or hides the row.
        needCheckBox = needCheckBoxAgreeMent();
    }

    /**
     * Reads the API_URL meta value. On a match it makes the agreement link open the agreement web
     * page for the current game id and returns true. Otherwise it hides the whole agreement row
     * and returns false.
     */
    private boolean needCheckBoxAgreeMent() {
        String apiUrl = GuildBaseInfo.getInstance().getMetaUrl("API_URL");
        if (apiUrl.contains(DAIMIAO) || apiUrl.contains(BA_YOU)) {
            link_agreement.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.launchAgreementWebView(getContext(), GuildBaseInfo.game_id);
                }
            });
            return true;
        } else {
            ll_agreement.setVisibility(GONE);
            return false;
        }
    }

    /**
     * Passes when no agreement is required or the box is ticked. Otherwise it shows a toast, turns
     * the agreement text red and blocks the request; the red color is not reset here once the box
     * is ticked.
     */
    private boolean verifyCheckBox() {
        if (needCheckBox) {
            if (!agreementSelected) {
                Toast.makeText(getContext(), "请先确认已阅读《游戏服务协议》", Toast.LENGTH_LONG).show();
                tv_agreement.setTextColor(Color.parseColor("#FF0000"));
                return false;
            }
            return true;
        } else {
            return true;
        }
    }
    @Override
    public void onClick(View view) {
        // Any click within 1500 ms of the previous one is dropped, and the dropped click still
        // moves lastTime. For example, clicks at 0, 1000 and 2000 ms: the first is handled, the
        // second is dropped, and the third is dropped too because it is only 1000 ms after the
        // second. The eye and agreement images have their own listeners and bypass this.
        long currentTime = System.currentTimeMillis();
        if(currentTime- lastTime <1500){
            lastTime = currentTime;
            return;
        }
        lastTime = currentTime;
        // Each branch compares the clicked id with an id looked up by resource name at click time.
        if (view.getId() == ResUtil.getId(mContext, "bb_register_confirm")) {
            if (verifyCheckBox()) {
                startRegisterRequest();
            }
        } else if (view.getId() == ResUtil.getId(mContext, "bb_register_cancle")) {
            // Leaves registration for the login view, removing this view with NewpopViewFromStack
            // first.
            activityMgr.NewpopViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
        } else if (view.getId() == ResUtil.getId(mContext, "bb_code_send")) {
            doSendCodeRequest();
        } else if (view.getId() == ResUtil.getId(mContext, "guild_callcustom")) {
            // Also returns to the login view, but removes this view with popViewFromStack instead.
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
        } else if (view.getId() == ResUtil.getId(mContext, "guild_certification")) {
            // Replaces this view with the quick registration view.
            activityMgr.NewpopViewFromStack();
            activityMgr.pushViewToStack(new QuickRegisterView(ownerActivity, activityMgr));
        }
    }

    @Override
    public void stopSyncTask(boolean cancel) {
        // Cancels the in-flight request if any; the countdown timer is not touched here.
        if(registerPhoneAsyncTask!=null)
            registerPhoneAsyncTask.cancel(cancel);
    }
    /**
     * 获取验证码
     */
    public void doSendCodeRequest() {

        // Checks run in order (username, password, phone, network, request parameters), and the
        // first failure shows its toast and stops. The password is checked here too, before any
        // code is requested.
        String username =bb_user_txt.getText().toString().trim();
        String phone = bb_mobile_txt.getText().toString().trim();
        originalPassword = bb_password_txt.getText().toString().trim();
        if (!Checker.checkUsername(username, getContext()).equals(Checker.IS_OK)){
            Toast.makeText(getContext(), TipMessSingle.four_usernil, Toast.LENGTH_LONG).show();
            return;
        }
        if (!Checker.checkPassword(originalPassword, getContext()).equals(Checker.IS_OK)){
            Toast.makeText(getContext(), TipMessSingle.five_passnil, Toast.LENGTH_LONG).show();
            return;
        }
        if (!(Checker.checkPhoneNumber(phone, mContext)).equals(Checker.IS_OK)){
            Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkImpl.isNetworkConnected(getContext())) {
            Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        // Builds the request for the phone with action "send_phone_verify"; a null map means the
        // parameters could not be built, and nothing is sent.
        final Map<String, String>params=GuildBaseInfo.getInstance().getSmscodeParamsWithPassGuide(getContext(), phone,"send_phone_verify");
        if(params==null){
            Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
            return;
        }
        registerPhoneAsyncTask=new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
            // Runs off the UI thread; onPostExecute then handles the raw response text.
            return HttpReq.doGuildRequest(params);
            }

        @Override
        protected void onPostExecute(String result) {
            Log.e("getCodeResult","getCodeResult received");
            // A null or empty response is reported as a network error.
            if (TextUtils.isEmpty(result))
            {
                Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                return ;
            }
            try {
                // The response's "state" value is read as text and parsed again as JSON; code 1
                // means success, and any other code shows the server's msg.
                JSONObject root = new JSONObject(result);
                String state = root.getString ("state");
                JSONObject stateJson = new JSONObject(state);
                int code = stateJson.getInt("code");
                String msg = stateJson.optString("msg");
                if (code == 1){
                    // "data" must be present and parse as JSON; otherwise the JSONException below
                    // is thrown before the countdown starts.
                    String dataStr = root.getString ("data");
                    JSONObject json_data = new JSONObject(dataStr);
                    Toast.makeText(mContext, "获取成功，验证码有效时间为1小时", Toast.LENGTH_LONG).show();
                    Log.e("bindphonemustsmscode","bindphonemustsmscode received");
                    // The send button stays disabled until the Handler receives the tick with
                    // value 0.
                    mSendMess.setEnabled(false);
                    // Stops an older countdown so two Timer tasks don't post interleaved ticks to
                    // the same button.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        // Each task keeps its own counter, so every successful send restarts at
                        // 55.
                        int countdown=55;
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what=countdown--;
                            handler.sendMessage(msg);
                        }
                    };
                    // Fires immediately and then every 1000 ms on the Timer's thread, so UI
                    // changes go through the Handler rather than touching the view here.
                    timer.schedule(task,0,1000);
                }else {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // Any JSON failure, including a missing "state" or "data", shows this fixed
                // message instead of a server message.
                Toast.makeText(mContext, "注册已达到上限", Toast.LENGTH_LONG).show();
                Log.d("BindPhone", "registed phone returns error msg");
                e.printStackTrace();
            }

        }

        @Override
        public Activity getOwnerActivity() {
            return ownerActivity;
        }
    };
    // Starts the task after storing it in the shared field, so stopSyncTask can reach it.
    registerPhoneAsyncTask.execute();
    }

    /**
     * 注册
     */
    public void startRegisterRequest(){
        // Final because the response callback saves the account under this name.
        final String username =bb_user_txt.getText().toString().trim();
        String phone = bb_mobile_txt.getText().toString().trim();
        String code = bb_mess_code.getText().toString().trim();
        originalPassword = bb_password_txt.getText().toString().trim();
        // Unlike the send-code path, the phone is passed on without a format check here; only the
        // SMS code is checked, for emptiness.
        if (!Checker.checkUsername(username, getContext()).equals(Checker.IS_OK)){
            Toast.makeText(getContext(), TipMessSingle.four_usernil, Toast.LENGTH_LONG).show();
            return;
        }
        if (!Checker.checkPassword(originalPassword, getContext()).equals(Checker.IS_OK)){
            Toast.makeText(getContext(), TipMessSingle.five_passnil, Toast.LENGTH_LONG).show();
            return;
        }

        if(TextUtils.isEmpty(code)){
            Toast.makeText(mContext, TipMessSingle.five_codenil, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkImpl.isNetworkConnected(getContext())) {
            Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        // Action "register" carries the phone, password, SMS code and username together in one
        // request.
        final Map<String, String>params=GuildBaseInfo.getInstance().getQuickRegisterParamsGuild(getContext(), phone,originalPassword, code, "register",username);
        if(params==null){
            Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reuses the same field as the send-code request, replacing any earlier task reference.
        registerPhoneAsyncTask=new SdkAsyncTask<String>() {
            @Override
        protected String doInBackground() {

            return HttpReq.doGuildRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Log.e("regisrst","regisrst received");
                JSONObject root = new JSONObject(result);
                String stateStr = root.getString("state");
                JSONObject stateJson = new JSONObject(stateStr);
                int stateCode = stateJson.getInt("code");
                String msg = stateJson.optString("msg");
                if (stateCode == 1) {
                    // With code 1 but an empty "data", nothing further happens: no save, no
                    // navigation and no toast.
                    String json_data = root.optString("data");
                    if(!TextUtils.isEmpty(json_data)) {
                        JSONObject dataObject = new JSONObject(json_data);
                        final String user_id= dataObject.optString("id");
                        final String ticket = dataObject.optString("ticket");
                        // getString makes pop_reg_phone required, and a missing key throws into
                        // the catch below; pop_reg_idcard uses optInt and defaults to 0.
                        String pop_reg_phone = dataObject.getString("pop_reg_phone");//弹窗key
                        popRegIdcard = dataObject.optInt("pop_reg_idcard");//弹窗key
                        MoneyDiscountHelper.applyDiscountValue(getContext(),dataObject);

                        /*保存用户信息*/
                        DBHelper.SDK_ACCOUNT sdk_account = new DBHelper.SDK_ACCOUNT();
                        sdk_account.auto_login = 1;
                        sdk_account.user_name = username;
                        sdk_account.user_password = originalPassword;
                        sdk_account.is_valid = AccountHelper.ACCOUNT_VALID;
                        sdk_account.user_id = user_id;
                        AccountHelper.Local_Account account = new AccountHelper.Local_Account();
                        account.username = username;
                        account.password = originalPassword;
                        account.isValid = AccountHelper.ACCOUNT_VALID;
                        AccountHelper.updateLocalAccounts(account);
                        if (dbHelper.isAccountPresent(sdk_account)) {
                            dbHelper.updateAccount(sdk_account);
                        } else {
                            dbHelper.insertNewAccount(sdk_account);
                        }
                        // The login result carries the server id, name and ticket plus three fixed
                        // flag strings.
                        final QdLoginResult qdLoginResult=new QdLoginResult(user_id, username, ticket,  "1",  "0",  "1");
                        CommMessage.currentUserName = username;
                        CommMessage.currentPassword = originalPassword;
                        // Marked as "register" here; only the direct-login branch below switches
                        // it to "login".
                        CommMessage.setRealType("register");
                        // Stores the current authenticate result from LoginSwitchManage as text
                        // alongside the credentials.
                        GuildBaseInfo.getInstance().SetLoginAuMess(username,originalPassword,"" + LoginSwitchManage.getInstance().result_authenticate);
                        //用于暂时保存用户信息
                        GuildBaseInfo.setAcctsInfo(username,user_id,originalPassword);
                        LoginSwitchManage.getInstance().putPopupNotice(dataObject);

                        // The two popup keys decide the next screen: state 0 finishes login, 1 or
                        // 2 opens the mandatory real-name view, and any other value opens the
                        // phone-binding view. is_pop_bind is true only when pop_reg_phone is 2.
                        int showAuthType=CheckLoginStateUtil.getState(Integer.parseInt(pop_reg_phone),popRegIdcard);
                        boolean is_pop_bind=Integer.parseInt(pop_reg_phone)==2;
                        switch (showAuthType){
                            case 0:
                                    CommMessage.setRealType("login");
                                    // Login success is reported first, then the popup notice is
                                    // shown from the response, then the dialog or activity is
                                    // closed.
                                    activityMgr.notifyLoginSuccess(qdLoginResult);
                                    activityMgr.showPopupNotice(dataObject);
                                    activityMgr.finishDialogOrActivity();
                                break;
                            case 1:
                            case 2:
                                    activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr));
                                break;
                                default:
                                    // The binding view receives the login result, password and
                                    // user id so it can finish the login itself.
                                    activityMgr.pushViewToStack(new BindPhoneMustView(ownerActivity, activityMgr,is_pop_bind,qdLoginResult,originalPassword,user_id));
                        }
                        // Reported after the routing in every branch, including the ones that only
                        // push another view.
                        FancyManager.getInstance().CallRegister(0, "mobile");
                    }
                }else{
                    // A non-1 state code shows the server's message and keeps the user on this
                    // screen.
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Parse failures here are only logged, with no toast, unlike the send-code path.
                e.printStackTrace();
            }
        }

            @Override
            public Activity getOwnerActivity() {
                return ownerActivity;
            }
        };
        registerPhoneAsyncTask.execute();
    }
}
