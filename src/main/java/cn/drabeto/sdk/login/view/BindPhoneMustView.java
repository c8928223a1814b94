/*
 * Runs a phone-binding screen. The user validates a phone number, requests an SMS code, then
 * submits the code to bind. Both steps, and the re-login done on cancel, run as SdkAsyncTasks: the
 * background step makes an HTTP request, and onPostExecute reads the JSON "state" object, where
 * code 1 means success and any other code shows its "msg" in a toast. Each task is started before
 * the waiting dialog is shown, and its result handler cancels that dialog. The code request also
 * starts a Timer whose messages go through the shared Handler to drive a countdown on the send
 * button.
 */
package cn.drabeto.sdk.login.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneMustView extends BaseView {
	private static final String TAG = "BindPhoneMustView";
	Context mContext;
	IActivityManager activityMgr;
	private EditText bind_phone_input;
	private EditText bind_code_input;
	private TextView mSendMess;
	private EditText et_true_name;
	private EditText et_verify_number;
	String bind_acount = "";
	String ucode = "";
	private String user_id;
	SdkAsyncTask<String> bindPhoneAsyncTask = null;
	ArrayList<AccountHelper.Local_Account> local_valid_accts = new ArrayList<AccountHelper.Local_Account>();
	private boolean isMustBind;
	QdLoginResult loginResultSucc;
	private Activity ownerActivity;
	private String password;
	private String username;
	Timer timer;
	DBHelper dbHelper;
	LayoutInflater inflater;

	/**
	 * When isMustBind is set, a long toast appears before anything else is built.
	 */
	public BindPhoneMustView(Activity context, IActivityManager activityMgr, boolean isMustBind, QdLoginResult loginResultSucc, String password, String user_id) {
		super(context.getBaseContext(), ResUtil.getLayoutId(context.getBaseContext(), "guild_bindphone_must"));
		if (isMustBind) {
			Toast.makeText(context.getBaseContext(), TipMessSingle.seven_in, Toast.LENGTH_LONG).show();
		}

		this.mContext = context.getBaseContext();
		this.isMustBind = isMustBind;
		this.loginResultSucc = loginResultSucc;
		this.user_id = user_id;
		this.password = password;
		// The handler is created before initView assigns mSendMess. This works because messages
		// only arrive after a successful code request starts the timer. A positive what shows the
		// remaining count. Zero or less restores the button text, re-enables it and cancels the
		// timer.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what > 0) {
					BindPhoneMustView.this.mSendMess.setText(String.format("请%02d秒后重试", msg.what));
				} else {
					BindPhoneMustView.this.mSendMess.setText("重新获取");
					BindPhoneMustView.this.mSendMess.setEnabled(true);
					BindPhoneMustView.this.timer.cancel();
				}

			}
		};
		this.activityMgr = activityMgr;
		this.ownerActivity = context;
		this.inflater = LayoutInflater.from(this.getContext());
		this.dbHelper = DBHelper.getInstance(this.mContext);
		this.initView();

		// Any exception from reading stored accounts is printed and swallowed, so the view still
		// finishes construction.
		try {
			this.initAccount();
		} catch (Exception e) {
			e.printStackTrace();
		}

		CommMessage.sBindAndReal = false;
	}

	/**
	 * Checks account sources in priority order: database records first, then the last entry of the
	 * local list, then the account from the old SDK. Only the first non-empty source is touched.
	 * The old-SDK account is revived only if both its username and password are non-empty; it is
	 * then stamped with the current time, marked valid and written back to the local accounts.
	 */
	private void initAccount() {
		ArrayList<DBHelper.SDK_ACCOUNT> dbAccounts = this.dbHelper.getAllValidAccounts();
		this.local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
		AccountHelper.Local_Account oldAccount = AccountHelper.getLastestLoginAccountFromOldSdk();
		if (dbAccounts.size() > 0) {
			dbAccounts.get(0).user_name = this.username;
		} else if (this.local_valid_accts.size() > 0) {
			this.local_valid_accts.get(this.local_valid_accts.size() - 1).username = this.username;
		} else if (oldAccount.username != null && !"".equals(oldAccount.username) && oldAccount.password != null && !"".equals(oldAccount.password)) {
			oldAccount.last_login_time = System.currentTimeMillis();
			oldAccount.isValid = AccountHelper.ACCOUNT_VALID;
			AccountHelper.updateLocalAccounts(oldAccount);
		}

	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postInvalidate();
	}

	private void initView() {
		this.bind_phone_input = (EditText) this.findViewById(ResUtil.getId(this.mContext, "guild_bindmobile_mobile_main"));
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from covering the form with its full-screen
		// editor in landscape.
		this.bind_phone_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		this.bind_code_input = (EditText) this.findViewById(ResUtil.getId(this.mContext, "guild_bindmobile_mess_main"));
		this.bind_code_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Confirm, cancel, customer chat and send-code all route to this view's onClick.
		this.findViewById(ResUtil.getId(this.mContext, "guild_bindmobile_confirm_main")).setOnClickListener(this);
		this.findViewById(ResUtil.getId(this.mContext, "guild_bindmobile_cancle_main")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_webus")).setOnClickListener(this);
		this.mSendMess = (TextView) this.findViewById(ResUtil.getId(this.mContext, "guild_bindmobile_send_message_main"));
		this.mSendMess.setOnClickListener(this);
		this.mSendMess.setClickable(true);
		this.et_true_name = (EditText) this.findViewById(ResUtil.getId(this.mContext, "et_true_name"));
		this.et_verify_number = (EditText) this.findViewById(ResUtil.getId(this.mContext, "et_verify_number"));
		if (this.isMustBind) {
			this.activityMgr.setMessBind(true);
		}

	}

	public void onClick(View v) {
		// Ids are resolved by name through ResUtil at run time rather than as constants, so the
		// branches use if/else instead of a switch.
		int id = v.getId();
		if (id == ResUtil.getId(this.mContext, "guild_webus")) {
			FancyManager.getInstance().serviceSDK.startChatPage(getContext());
		} else if (id == ResUtil.getId(this.mContext, "guild_bindmobile_send_message_main")) {
			this.getCodeRequest();
		} else if (v.getId() == ResUtil.getId(this.mContext, "guild_bindmobile_confirm_main")) {
			this.ucode = this.bind_code_input.getText().toString().trim();
			this.doBindRequest();
		} else if (id == ResUtil.getId(this.mContext, "guild_bindmobile_cancle_main")) {
			// For a mandatory bind, cancel clears the stored login data and returns to LoginView.
			// For sRegCard 2 or 1, it pushes a real-name view without popping this one, passing
			// false or true respectively. Otherwise it logs in again with the credentials saved in
			// GuildBaseInfo and closes the dialog or activity.
			if (this.isMustBind) {
				GuildBaseInfo.getInstance().clearLogMap();
				this.activityMgr.NewpopViewFromStack();
				this.activityMgr.pushViewToStack(new LoginView(this.ownerActivity, this.activityMgr));
			} else if (GlobalConfig.sRegCard == 2) {
				Toast.makeText(this.mContext, TipMessSingle.nine_namenil, Toast.LENGTH_LONG).show();
				this.activityMgr.pushViewToStack(new RealViewMust(this.ownerActivity, this.activityMgr, false));
			} else if (GlobalConfig.sRegCard == 1) {
				Toast.makeText(this.mContext, TipMessSingle.nine_namenil, Toast.LENGTH_LONG).show();
				this.activityMgr.pushViewToStack(new RealViewMust(this.ownerActivity, this.activityMgr, true));
			} else {
				Map<String, String> bindInfoMap = GuildBaseInfo.getInstance().GetLoginAuMess();
				this.startLogin(bindInfoMap.get("plat_user_name"), bindInfoMap.get("password"));
				this.activityMgr.finishDialogOrActivity();
			}
		}

	}

	public void getCodeRequest() {
		String phone = this.bind_phone_input.getText().toString().trim();
		// An invalid phone number stops the request before any network work starts.
		if (!Checker.checkPhoneNumber(phone, this.mContext).equals(Checker.IS_OK)) {
			Toast.makeText(this.mContext, TipMessSingle.three_mobilenil, Toast.LENGTH_SHORT).show();
		} else {
			final Map<String, String> params = GuildBaseInfo.getInstance().getSmscodeParamsWithPassGuide(this.getContext(), phone, "send_phone_verify");
			if (params == null) {
				Toast.makeText(this.mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			} else {
				this.bindPhoneAsyncTask = new SdkAsyncTask<String>() {
					protected String doInBackground() {
						return HttpReq.doGuildRequest(params);
					}

					protected void onPostExecute(String result) {
						BindPhoneMustView.this.activityMgr.cancelWaitingDialog();
						if (result == null) {
							result = "";
						}

						// A null response is normalised to an empty string above, so both null and
						// empty results show the network-error toast.
						if (result.equals("")) {
							Toast.makeText(BindPhoneMustView.this.mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
						} else {
							Log.e("bindphonecoderst", "bindphonecoderst: response received");
							try {
								JSONObject root = new JSONObject(result);
								String state = root.getString("state");
								JSONObject stateJson = new JSONObject(state);
								int code = stateJson.getInt("code");
								String msg = stateJson.optString("msg");
								switch (code) {
									case 1:
										// Success also requires "data" to parse as a JSON object.
										// If it does not, the JSONException handler below runs and
										// no countdown starts.
										String data = root.getString("data");
										// data must be a valid JSON object
										new JSONObject(data);


										Toast.makeText(BindPhoneMustView.this.mContext, "获取成功，验证码有效时间为1小时", Toast.LENGTH_LONG).show();
										BindPhoneMustView.this.mSendMess.setEnabled(false);
										// Cancels any running countdown first, so two timers never
										// send messages to the handler at once.
										if (BindPhoneMustView.this.timer != null) {
											BindPhoneMustView.this.timer.cancel();
										}
										BindPhoneMustView.this.timer = new Timer();
										// The first tick fires immediately with 55, then one per
										// second: 55, 54, …, 1, 0. The tick carrying 0 arrives
										// about 55 seconds later and re-enables the button.
										TimerTask timerTask = new TimerTask() {
											int countdown = 55;

											public void run() {
												Message msg = new Message();
												msg.what = this.countdown--;
												BindPhoneMustView.this.handler.sendMessage(msg);
											}
										};
										BindPhoneMustView.this.timer.schedule(timerTask, 0L, 1000L);
										break;
									default:
										Toast.makeText(BindPhoneMustView.this.getContext(), msg, Toast.LENGTH_LONG).show();
										break;
								}
							} catch (JSONException ex) {
								Log.d("BindPhone", "Server returns error msg");
								ex.printStackTrace();
								return;
							}
						}

					}

					public Activity getOwnerActivity() {
						return BindPhoneMustView.this.ownerActivity;
					}
				};
				this.bindPhoneAsyncTask.execute();
				this.activityMgr.showWaitingDialog();
			}

		}
	}

	@SuppressLint({"HandlerLeak"})
	Handler handler;

	/**
	 * Reads the code from ucode, which onClick fills from the code field just before calling this.
	 * Unlike getCodeRequest, it also checks connectivity before building the request.
	 */
	public void doBindRequest() {
		String phone = this.bind_phone_input.getText().toString().trim();
		if (!Checker.checkPhoneNumber(phone, this.mContext).equals(Checker.IS_OK)) {
			Toast.makeText(this.mContext, TipMessSingle.three_mobilenil, Toast.LENGTH_SHORT).show();
		} else if (!NetworkImpl.isNetworkConnected(this.getContext())) {
			Toast.makeText(this.mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
		} else {
			final Map<String, String> params = GuildBaseInfo.getInstance().buildgetBindParamsMain(this.getContext(), phone, "set_phone", this.ucode, this.user_id);
			if (params == null) {
				Toast.makeText(this.mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			} else {
				this.bindPhoneAsyncTask = new SdkAsyncTask<String>() {
					protected String doInBackground() {
						return HttpReq.doGuildRequest(params);
					}

					protected void onPostExecute(String s) {
						BindPhoneMustView.this.activityMgr.cancelWaitingDialog();
						Log.e("bindphonerst===", "bindphonerst:" + s);
						if (s == null) {
							s = "";
						}

						if (s.equals("")) {
							Toast.makeText(BindPhoneMustView.this.mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
						} else {
							try {
								JSONObject root = new JSONObject(s);
								String state = root.getString("state");
								JSONObject stateJson = new JSONObject(state);
								int code = stateJson.getInt("code");
								String msg = stateJson.optString("msg");
								switch (code) {
									case 1:
										Log.e("Binddata", "Binddata" + root.getString("data"));
										// With sRegCard 0, binding completes the login, but only
										// when a saved login result exists. Otherwise this view is
										// replaced by a real-name verification view that carries
										// the login result forward. The popup notice is shown on
										// both paths.
										if (GlobalConfig.sRegCard == 0) {
											if (BindPhoneMustView.this.loginResultSucc != null) {
												BindPhoneMustView.this.activityMgr.notifyLoginSuccess(BindPhoneMustView.this.loginResultSucc);
												BindPhoneMustView.this.activityMgr.finishDialogOrActivity();
											}
										} else {
											BindPhoneMustView.this.activityMgr.NewpopViewFromStack();
											BindPhoneMustView.this.activityMgr.pushViewToStack(new RealViewMust(BindPhoneMustView.this.ownerActivity, BindPhoneMustView.this.activityMgr, BindPhoneMustView.this.loginResultSucc));
										}

										LoginSwitchManage.getInstance().showPopupNotice(BindPhoneMustView.this.ownerActivity);
										break;
									default:
										Toast.makeText(BindPhoneMustView.this.getContext(), msg, Toast.LENGTH_LONG).show();
										break;
								}
							} catch (JSONException e) {
								Log.d("BindPhone", "Server returns error msg");
								e.printStackTrace();
							}
						}

					}

					public Activity getOwnerActivity() {
						return BindPhoneMustView.this.ownerActivity;
					}
				};
				this.bindPhoneAsyncTask.execute();
				this.activityMgr.showWaitingDialog();
			}

		}
	}

	/**
	 * Logs in with the given name and password, then records the account in three places: the
	 * local list, the database (updated if present, inserted otherwise, with auto_login 1) and
	 * GuildBaseInfo. Only after that does it report success and close. An empty response shows a
	 * no-connection toast. A JSON parse failure is only printed.
	 */
	private void startLogin(final String uname, final String upass) {
		final Map<String, String> params = GuildBaseInfo.getInstance().getOneKeyMaybeNoPassParamGuild(this.mContext, uname, upass, "login");
		if (params == null) {
			Toast.makeText(this.mContext, "传入参数有误...", Toast.LENGTH_LONG).show();
		} else {
			(new SdkAsyncTask<String>() {
				protected String doInBackground() {
					return HttpReq.doGuildRequest(params);
				}

				protected void onPostExecute(String s) {
					Log.i(BindPhoneMustView.TAG, "onPostExecute rst received");
					BindPhoneMustView.this.activityMgr.cancelWaitingDialog();
					if (s == null) {
						s = "";
					}

					if (!"".equals(s)) {
						try {
							JSONObject root = new JSONObject(s);
							String state = root.getString("state");
							JSONObject stateJson = new JSONObject(state);
							int code = stateJson.getInt("code");
							String msg = stateJson.optString("msg");
							switch (code) {
								case 1:
									String data = root.getString("data");
								JSONObject dataJson = new JSONObject(data);
								String uid = dataJson.optString("id");
								String token = dataJson.optString("ticket");
								int expires_in = dataJson.optInt("expires_in");
								String floatWindowUrl = dataJson.optString("float_window_url");
								// optString yields an empty string when the key is absent, so a
								// missing float_window_url leaves the stored value unchanged.
								if (!TextUtils.isEmpty(floatWindowUrl)) {
									floatWindowUrl = dataJson.getString("float_window_url");
									SpMmkvUtils.putValue(this.getOwnerActivity(), SpMmkvUtils.KEY_HTTPS_FLOAT_URL, floatWindowUrl);
								}

								MoneyDiscountHelper.applyDiscountValue(BindPhoneMustView.this.getContext(), dataJson);
								DBHelper.SDK_ACCOUNT account = new DBHelper.SDK_ACCOUNT();
								account.auto_login = 1;
								account.user_name = uname;
								account.user_password = upass;
								account.is_valid = AccountHelper.ACCOUNT_VALID;
								account.user_id = uid;
								AccountHelper.Local_Account localAcct = new AccountHelper.Local_Account();
								localAcct.username = uname;
								localAcct.password = upass;
								localAcct.isValid = AccountHelper.ACCOUNT_VALID;
								AccountHelper.updateLocalAccounts(localAcct);
								if (BindPhoneMustView.this.dbHelper.isAccountPresent(account)) {
									BindPhoneMustView.this.dbHelper.updateAccount(account);
								} else {
									BindPhoneMustView.this.dbHelper.insertNewAccount(account);
								}

								// expires_in comes from optInt, so a missing field gives 0, which
								// is passed on as the string "0".
								QdLoginResult loginResultSucc = new QdLoginResult(uid, uname, token, String.valueOf(expires_in), "0", "1");
									GuildBaseInfo.getInstance().SetLoginAuMess(uname, upass, String.valueOf(LoginSwitchManage.getInstance().result_authenticate));
									GuildBaseInfo.getInstance().setAccountInfo(uname, upass, uid);
									GuildBaseInfo.setAcctsInfo(uname, uid, upass);
									BindPhoneMustView.this.activityMgr.notifyLoginSuccess(loginResultSucc);
									BindPhoneMustView.this.activityMgr.finishDialogOrActivity();
									LoginSwitchManage.getInstance().showPopupNotice(BindPhoneMustView.this.ownerActivity);
									// Registers through FancyManager with 0 and "mobile" after the
									// login result has already been sent and the dialog closed.
									FancyManager.getInstance().CallRegister(0, "mobile");
									break;
								default:
									Toast.makeText(BindPhoneMustView.this.getContext(), msg, Toast.LENGTH_LONG).show();
									break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(BindPhoneMustView.this.mContext, "当前网络无连接", Toast.LENGTH_LONG).show();
					}
				}

				public Activity getOwnerActivity() {
					return BindPhoneMustView.this.ownerActivity;
				}
			}).execute();
			this.activityMgr.showWaitingDialog();
		}
	}
}
