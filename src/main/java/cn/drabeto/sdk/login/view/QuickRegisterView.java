/*
 * A phone-number registration screen that is shown inside a view stack owned by an
 * IActivityManager. The user enters a phone number, asks for an SMS code, types the code and a
 * password, and submits. Both network calls run as SdkAsyncTask instances stored in the same
 * field, and their JSON replies are parsed on completion. A successful registration saves the
 * account locally, fills the shared GuildBaseInfo session, and then either ends the login flow or
 * pushes a real-name view. A Timer and a Handler together drive the resend countdown on the SMS
 * button.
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
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable child, except the agreement checkbox and link, routes through the onClick method
 * of this class.
 */
public class QuickRegisterView extends BaseView{
	private TextView mSendMess;
	private EditText mobile_username_input;
	private EditText mobile_password_input;
	private EditText mobile_mess_input;

	private ImageView eyeimg;
	/**
	 * Flipped by each tap on the checkbox image. It is only checked when needCheckBox is true.
	 */
	private boolean agreementSelected;
	private boolean needCheckBox;
	private static final String BA_YOU = "bayou";
	private static final String DAIMIAO = "daimiao";
	private ImageView cb_agreement;
	private TextView link_agreement;
	private TextView tv_agreement;
	private LinearLayout ll_agreement;

	private Context mContext;
	/**
	 * Only registerPhoneAsyncTask is assigned anywhere; both the SMS request and the registration
	 * request are stored there.
	 */
	SdkAsyncTask<String> registerAsyncTask= null;
	SdkAsyncTask<String> registerPhoneAsyncTask;
	IActivityManager activityMgr;
	Timer timer;
	/**
	 * Time of the last accepted or rejected click, used by the 1500 ms debounce in onClick.
	 */
	private long lastTime = 0;
	DBHelper dbHelper;
	private Activity ownerActivity;

	/**
	 * Inflates and resolves resources through the activity's base context. The activity itself is
	 * kept so it can open further stack views and act as owner of the async tasks. initView must
	 * run last because it uses mContext.
	 */
	public QuickRegisterView(Activity initActivity, IActivityManager activityManager) {
		super(initActivity.getBaseContext(), ResUtil.getLayoutId(initActivity.getBaseContext(),"guild_quickregister"));
		mContext = initActivity.getBaseContext();
		activityMgr = activityManager;
		ownerActivity = initActivity;
		dbHelper =DBHelper.getInstance(mContext);
		initView();
	}

	/**
	 * Only calls the parent constructor. None of the fields or listeners are set up here; only the
	 * activity constructor runs initView.
	 */
	public QuickRegisterView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a redraw once the view is attached.
		postInvalidate();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	private void initView() {
		mSendMess = findViewById(ResUtil.getId(mContext, "guild_mobile_send_message"));
		mSendMess.setOnClickListener(this);
		mSendMess.setClickable(true);
		findViewById(ResUtil.getId(mContext, "guild_normal_regist1")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_login_confirm_me")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_login_cancle_me")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_haveaccount")).setOnClickListener(this);
		mobile_username_input =  findViewById(ResUtil.getId(mContext, "guild_mobile_regist_user"));
		mobile_username_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mobile_password_input = findViewById(ResUtil.getId(mContext, "guild_mobile_login_password"));
		mobile_password_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// On a change, the text is rebuilt with only ASCII letters and digits. For example, "ab#1
		// " becomes "ab1". The setText call fires this watcher again, but the second pass finds
		// the text unchanged and stops. The cursor is then moved to the end.
		mobile_password_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Strip everything except letters and digits from the password
				String editable = mobile_password_input.getText().toString();
		        String str = Pattern.compile("[^a-zA-Z0-9]").matcher(editable).replaceAll("").trim();
		        if(!editable.equals(str)){
		        	mobile_password_input.setText(str);
		        	mobile_password_input.setSelection(str.length());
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
		mobile_mess_input = findViewById(ResUtil.getId(mContext, "guild_mobile_regist_mess"));
		mobile_mess_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		eyeimg = findViewById(ResUtil.getId(mContext, "eyeimg"));
		// A selected eye is the hidden-password state. onClick reads isSelected to decide which
		// way to toggle.
		eyeimg.setSelected(true);
		eyeimg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));

		eyeimg.setOnClickListener(this);
		ll_agreement = findViewById(ResUtil.getId(mContext, "ll_agreement"));
		cb_agreement = findViewById(ResUtil.getId(mContext, "cb_agreement"));
		cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));

		cb_agreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				agreementSelected = !agreementSelected;
				if (agreementSelected) {
					cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
				} else {
					cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
				}
			}
		});
		link_agreement = findViewById(ResUtil.getId(mContext, "link_agreement"));
		tv_agreement = findViewById(ResUtil.getId(mContext, "tv_agreement"));
		// This must come after link_agreement and ll_agreement are looked up, because the check
		// uses both.
		needCheckBox = needCheckBoxAgreeMent();
	}

	//是否显示协议复选框
    private boolean needCheckBoxAgreeMent() {
		// The checkbox is required only when the API_URL metadata contains one of the two host
		// markers. In that case the link opens the agreement page for the current game id.
		// Otherwise the row is made INVISIBLE, which keeps its layout space, and the checkbox is
		// never required.
		if (GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(DAIMIAO)
				|| GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(BA_YOU)) {
			link_agreement.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity.launchAgreementWebView(getContext(),GuildBaseInfo.game_id);
				}
			});
			return true;
		} else {
			ll_agreement.setVisibility(View.INVISIBLE);
			return false;
		}
	}

	//验证协议复选框是否为选中
    private boolean verifyCheckBox() {
		// Blocks submission only when the checkbox is required and unticked. The agreement text is
		// then turned red as a cue.
		if (needCheckBox && !agreementSelected) {
			Toast.makeText(getContext(), "请先确认已阅读《游戏服务协议》", Toast.LENGTH_LONG).show();
            tv_agreement.setTextColor(Color.parseColor("#FF0000"));
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
        // Debounce: a click within 1500 ms of the previous one is ignored. Because lastTime is
        // also updated on an ignored click, a run of taps each under 1500 ms apart stays ignored
        // until a gap of at least 1500 ms.
        long curTime = System.currentTimeMillis();
        if (curTime - lastTime < 1500) {
            lastTime = curTime;
            return;
        }
        lastTime = curTime;

		int viewId = v.getId();
		if (viewId == ResUtil.getId(mContext, "guild_normal_regist1")) {
            // The pop-then-push pairs replace this screen with the target view rather than
            // stacking on top of it.
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new RegisterAccountNoPhoneView(ownerActivity, activityMgr));
		} else if (viewId == ResUtil.getId(mContext, "guild_login_confirm_me")) {
			if (verifyCheckBox()) {
				submitRequest();
			}

		} else if (viewId == ResUtil.getId(mContext, "guild_login_cancle_me")) {
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));

		} else if (viewId == ResUtil.getId(mContext, "guild_mobile_send_message")) {
			sendPhoneVerify();
		} else if (viewId == ResUtil.getId(mContext, "guild_haveaccount")) {
            activityMgr.popViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));

		} else if (viewId == ResUtil.getId(mContext, "eyeimg")) {
			// Toggles between the visible-password and masked-password input types, and swaps the
			// eye icon to match.
			if (eyeimg.isSelected()) {
				eyeimg.setSelected(false);
				eyeimg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
				mobile_password_input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			} else {
				eyeimg.setSelected(true);
				eyeimg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
				mobile_password_input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
		}
	}

	@Override
	public void stopSyncTask(boolean shouldCancel) {
		// Only the most recently started request can be cancelled, because starting a new task
		// overwrites the field.
		if (registerPhoneAsyncTask != null) {
			registerPhoneAsyncTask.cancel(shouldCancel);
		}
	}
  /**
   * Created during construction, so it is bound to that thread's looper. The Timer thread posts
   * countdown values here so that the button is updated on that thread. A positive value shows the
   * remaining seconds, padded to two digits. Zero re-enables the button and stops the timer.
   */
  Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what>0) {
			mSendMess.setText(String.format("请%02d秒后重试",msg.what));
		}else {
			mSendMess.setText("重新获取");
			mSendMess.setEnabled(true);
			timer.cancel();

		}
	 }
  };
  //发送短信验证码
  private void sendPhoneVerify()
  {
	  // Checks the phone number format first, then connectivity, before building the
	  // send_phone_verify request.
	  String mobilenum = mobile_username_input.getText().toString().trim();
	  if(!Checker.checkPhoneNumber(mobilenum,mContext).equals(Checker.IS_OK))
	  {
		  Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
		  return;
	  }
	  if (!NetworkImpl.isNetworkConnected(getContext())) {
			Toast.makeText(getContext(), TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}
      final Map<String, String> params = GuildBaseInfo.getInstance().getRegisterSmsCodeParamsGuide(getContext(),mobilenum,"send_phone_verify");
      registerPhoneAsyncTask = new SdkAsyncTask<String>() {

			@Override
			protected String doInBackground() {
				Log.e("guidebindphone:", "guidebindphone:" + params.toString());
				return HttpReq.doGuildRequest(params);
			}

			@Override
			protected void onPostExecute(String result) {
				// A null or empty reply is treated as a network failure.
				if (result == null) {
					result = "";
				}
				if ("".equals(result)) {
					Toast.makeText(mContext, TipMessSingle.ten_networkerr,
							Toast.LENGTH_LONG).show();
					return;
				} else {
					try {

						// The reply nests a JSON string under "state" with "code" and "msg". A
						// code of 1 means success and "data" carries the payload. Any other code
						// shows the server's msg.
						JSONObject root = new JSONObject(result);
						String stateValue = root.getString("state");
						JSONObject stateObject = new JSONObject(stateValue);
						int code = stateObject.getInt("code");
						String msg = stateObject.optString("msg");
						if (code == 1) {//验证成功
							String dataStr = root.getString("data");
							JSONObject dataJson = new JSONObject(
									dataStr);
							String  phone = String.valueOf(dataJson.optInt("phone"));
							Log.e("phone","phone"+phone);
							Toast.makeText(mContext, "获取成功，验证码有效时间为1小时",
									Toast.LENGTH_LONG).show();
							mSendMess.setEnabled(false);
							// Any earlier countdown is cancelled before a new Timer is created, so
							// only one countdown drives the button at a time.
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							// Counts down once per second until the resend button is re-enabled
							TimerTask task = new TimerTask(){
								@Override
								public void run() {
									Message message = new Message();
									message.what = countdown--;
									handler.sendMessage(message);

								}
								int countdown = 55;
							};
							timer.schedule(task, 0, 1000);
						} else {
							Toast.makeText(QuickRegisterView.this.getContext(),msg,
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// 服务器返回错误信息
						Log.d("BindPhone", "registed phone returns error msg");
						e.printStackTrace();
					}
				}
			}
			@Override
			public Activity getOwnerActivity() {
				return ownerActivity;
			}
		};
      registerPhoneAsyncTask.execute();

  }
/**
 * Validates the inputs in this order: phone format, network, non-empty SMS code, and password
 * rules. The first failure shows its toast and stops. A null parameter map from GuildBaseInfo also
 * aborts before any request is made.
 */
public void submitRequest()
    {
    	final String password= mobile_password_input.getText().toString().trim();
        final String uphone = mobile_username_input.getText().toString().trim();
        final String code = mobile_mess_input.getText().toString().trim();
        if(!Checker.checkPhoneNumber(uphone,mContext).equals(Checker.IS_OK))
        {
        	Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
        	return;
        }
        if (!NetworkImpl.isNetworkConnected(getContext())) {
        	Toast.makeText(getContext(), TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}
        if(code.equals("")){
        	Toast.makeText(mContext, TipMessSingle.five_codenil, Toast.LENGTH_SHORT).show();
        	return;
        }
        if (!Checker.checkPassword(password, mContext).equals(Checker.IS_OK)) {
			Toast.makeText(getContext(), TipMessSingle.five_passnil, Toast.LENGTH_LONG).show();
			return;
		}
		final Map<String, String> regMap = GuildBaseInfo.getInstance().phoneRegisterParams(getContext(),uphone,password,code,"register");
		if(regMap == null )
        {
			Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			return;
		}
		registerPhoneAsyncTask =new SdkAsyncTask<String>() {

			@Override
			protected String doInBackground() {
				return HttpReq.doGuildRequest(regMap);
			}

			@Override
			protected void onPostExecute(String result) {
				// An empty or null reply is shown as a network error.
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mContext, TipMessSingle.ten_networkerr,
							Toast.LENGTH_LONG).show();
					return;
				}

				try {
					JSONObject root = new JSONObject(result);
					String stateValue = root.getString("state");
					JSONObject stateObject = new JSONObject(stateValue);
					int statusCode = stateObject.getInt("code");
					String msg = stateObject.optString("msg");
					if (statusCode == 1) {
						String dataStr = root.getString("data");
						JSONObject dataJson = new JSONObject(
								dataStr);

						String userId = dataJson.optString("id");
						String ticket = dataJson.optString("ticket");
						int expiresIn = dataJson.optInt("expires_in");
						if (!TextUtils.isEmpty(dataJson.optString("float_window_url"))) {
							// The float-window URL is stored only when the reply supplies a
							// non-empty one, so an earlier stored value is kept otherwise.
							SpMmkvUtils.putValue(getOwnerActivity(), SpMmkvUtils.KEY_HTTPS_FLOAT_URL, dataJson.getString("float_window_url"));
						}
						//平台币兑换折扣判断
						MoneyDiscountHelper.applyDiscountValue(QuickRegisterView.this.getContext(),dataJson);
						// The account is written twice: once to the AccountHelper local list, and
						// once to the database. The database row is updated if isAccountPresent
						// finds it and inserted otherwise, which avoids duplicate rows for the
						// same account.
						DBHelper.SDK_ACCOUNT account = new DBHelper.SDK_ACCOUNT();
						account.auto_login = 1;
						account.user_name = uphone;
						account.user_password = password;
						account.is_valid = AccountHelper.ACCOUNT_VALID;
						account.user_id = userId;
						AccountHelper.Local_Account localAccount = new AccountHelper.Local_Account();
						localAccount.username = uphone;
						localAccount.password = password;
						localAccount.isValid = AccountHelper.ACCOUNT_VALID;
						AccountHelper.updateLocalAccounts(localAccount);

						if (dbHelper.isAccountPresent(account)) {
							dbHelper.updateAccount(account);
						} else {
							dbHelper.insertNewAccount(account);
						}

						// Expiry is passed as a string. A missing "expires_in" becomes "0" because
						// optInt defaults to 0.
						QdLoginResult loginResult = new QdLoginResult(userId, uphone, ticket, String.valueOf(expiresIn), "0", "1");
						GuildBaseInfo.getInstance().SetLoginAuMess(uphone,password, String.valueOf(LoginSwitchManage.getInstance().result_authenticate));
						GuildBaseInfo.getInstance().setAccountInfo(uphone,password,userId);
						GuildBaseInfo.setAcctsInfo(uphone,userId,password);
						LoginSwitchManage.getInstance().putPopupNotice(dataJson);
						// pop_reg_idcard selects the next step. A value of 0 reports login
						// success, shows any popup notice, and closes the dialog or activity. A
						// value of 1 or 2 pushes RealViewMust with true or false, without
						// reporting login here. Any other value takes no navigation step.
						int pop_reg_idcard = dataJson.optInt("pop_reg_idcard");
						switch (pop_reg_idcard){
							case 0:
								activityMgr.notifyLoginSuccess(loginResult);
								activityMgr.showPopupNotice(dataJson);
								activityMgr.finishDialogOrActivity();
								break;
							case 1:
								activityMgr.pushViewToStack(new RealViewMust(ownerActivity,activityMgr,true));
								break;
							case 2:
								activityMgr.pushViewToStack(new RealViewMust(ownerActivity,activityMgr,false));
								break;
							default:
						}
						// The register callback runs for every successful reply, whichever branch
						// was taken above.
						FancyManager.getInstance().CallRegister(0,"mobile");
					} else {
						Toast.makeText(QuickRegisterView.this.getContext(), msg, Toast.LENGTH_LONG)
								.show();
					}

				} catch (JSONException e1) {
					// Parse errors are only printed; no toast is shown and no state has been
					// changed for the user to see.
					e1.printStackTrace();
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
