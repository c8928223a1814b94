/*
 * Connects the host SDK interface to the FancyManager channel SDK. initApplication reads game ids
 * and keys from manifest metadata, and onCreate stores the Activity and initializes the channel.
 * Login, logout, pay, role reporting and lifecycle calls are then forwarded to FancyManager. A
 * login requested before initialization sets a pending flag that initSDK consumes. Payment either
 * goes straight to the channel, or, when DM_productId is set, first creates an order through
 * QILINSDKManager and uses the goods id and name it returns. Results reach the game through the
 * stored login, logout and pay callbacks.
 */
package com.ql.sdk.tudou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.login.QdLoginCallback;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.pay.QdPayCallback;
import cn.drabeto.sdk.pay.entity.PayCallbackInfo;

import com.google.gson.Gson;
import com.qilin.sdk.util.MgLog;
import com.ql.sdk.QILINSDKManager;
import com.ql.sdk.bean.OtderBean;
import com.ql.sdk.bean.RoleInfo;
import com.ql.sdk.impl.QILINSDKImpl;
import com.ql.sdk.listener.LoginResultParam;
import com.ql.sdk.listener.OnExitCallback;
import com.ql.sdk.listener.OnLoginCallback;
import com.ql.sdk.listener.OnLogoutCallback;
import com.ql.sdk.listener.OnPayCallback;
import com.ql.sdk.listener.OnUploadCallback;
import com.ql.sdk.listener.OnVerifiedInfoCallback;
import com.ql.sdk.listener.PayParam;
import com.ql.sdk.net.QILINHttpCliecnt;
import com.ql.sdk.utils.Util;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

public class QILINSDK implements QILINSDKImpl {
	/**
	 * Set at the end of initSDK; login checks it to decide whether initialization must run first.
	 */
	private boolean isInit = false;
	/**
	 * True after a successful channel login and cleared on channel logout; it gates logout and
	 * role reporting.
	 */
	private boolean isLogin = false;
	/**
	 * Marks a login requested before initialization, which initSDK replays once.
	 */
	private boolean isGoLogin = false;
	/**
	 * Channel game id and login key from manifest metadata; the id reaches FancyManager as a
	 * decimal string.
	 */
	private int DMGameID = 0;
	private String DMLoginKey = "";
	private Activity mActivity;
	private OnLoginCallback mOnLoginCallback;
	private OnLogoutCallback onLogoutCallback;
	/**
	 * Backend app and game ids from QLJH_APPID and QLJH_GAMEID, copied into each created order.
	 */
	private int mAppId = 0;
	private int mGameId = 0;
	/**
	 * Channel user id from the last successful login, sent as third_userid on orders.
	 */
	private String mThirdUid = "";
	/**
	 * Metadata switch: true sends payment through backend order creation before the channel pay
	 * call.
	 */
	private boolean DM_productId = false;

	public QILINSDK() {
	}

	/**
	 * Must run before onCreate, because initSDK reads DMGameID and DMLoginKey. Missing keys give
	 * 0, null or false from the Bundle getters, and any exception is swallowed, leaving the
	 * defaults in place.
	 */
	public void initApplication(Context context) {
		try {
			// Without PackageManager.GET_META_DATA metaData comes back null and every value below
			// keeps its default.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (null != metaData) {
				this.DMGameID = metaData.getInt("DMGameID");
				this.DMLoginKey = metaData.getString("DMLoginKey");
				this.DM_productId = metaData.getBoolean("DM_productId");
				MgLog.msg("DMGameID = " + this.DMGameID);
				MgLog.msg("DM_productId = " + this.DM_productId);

				this.mAppId = metaData.getInt("QLJH_APPID");
				this.mGameId = metaData.getInt("QLJH_GAMEID");
				MgLog.msg("mAppId = " + this.mAppId);
				MgLog.msg("mGameId = " + this.mGameId);
			}
		} catch (Exception e) {
		}

	}

	public void onCreate(Context context) {
		// The context must be an Activity, or the cast throws ClassCastException.
		this.mActivity = (Activity) context;
		this.initSDK();
	}

	private void initSDK() {
		FancyManager.getInstance().init(mActivity, "" + DMGameID, DMLoginKey, null);
		// The Handler is bound to the calling thread's looper. Message what 0 clears the login
		// flag and calls the logout callback, so setUserLogoutCallback must have run before the
		// channel reports a logout.
		FancyManager.getInstance().setLogoutListen(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0: //注销
					//执行游戏里面的注销账号代码
					isLogin = false;
					onLogoutCallback.onSuccess();
					break;

				}
				// Returning false lets the Handler's own handleMessage see the message as well.
				return false;
			}
		}), mActivity);

		isInit = true;
		// Clears the flag before replaying, so a pending login starts only once.
		if (isGoLogin) {
			isGoLogin = false;
			doLogin();
		}

	}

	private void doLogin() {
		FancyManager.getInstance().login(mActivity, new QdLoginCallback() {
			@Override
			public void callback(int code, String msg, QdLoginResult result) {
				// Channel code 0 is success and -2 is cancellation; any other code produces no
				// callback to the game.
				if (code == 0) {
					// 登录成功，游戏做登录后续的处理
					mThirdUid = result.userId;
					isLogin = true;

					LoginResultParam loginResultParam = new LoginResultParam();
					loginResultParam.setUsername(result.userId);
					loginResultParam.setToken(result.token);
					loginResultParam.setMsg("登录成功");
					// The game-facing success code is 1, unlike the channel's 0.
					loginResultParam.setCode(1);
					mOnLoginCallback.onLoginSuccess(loginResultParam);
					MgLog.msg("login: userId=" + result.userId);
				} else if (code == -2) {
					// 取消，游戏根据不同的需求处理
					MgLog.msg("login:" + msg);
					mOnLoginCallback.onLoginFailure(-1, "用户取消登录");
				}
			}
		});
	}

	@Override
	public void login(Context context, boolean isSwitchAccount) {

	}

	/**
	 * The callback is stored before either branch so that doLogin's result can reach it. When not
	 * yet initialized, initSDK runs now and its pending-login check starts the login.
	 */
	public void login(Context context, boolean isSwitchAccount, OnLoginCallback onLoginCallback) {
		mOnLoginCallback = onLoginCallback;
		if (!isInit) {
			MgLog.msg("初始化还未成功");
			isGoLogin = true;
			initSDK();
		} else {
			doLogin();//登录
		}
	}

	public void logout(Context context) {
		// Without a prior successful login only a toast is shown; otherwise the logout result
		// arrives through the listener set in initSDK.
		if (!this.isLogin) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
		} else {
			FancyManager.getInstance().logout(mActivity);
		}
	}

	public void setUserLogoutCallback(OnLogoutCallback callback) {
		this.onLogoutCallback = callback;
	}

	public void exit(Context context, OnExitCallback callback) {
		DMExit(context);
	}

	/**
	 * Shared by exit and onBackPressed: confirming ends the process with System.exit(0), while
	 * cancelling or the negative button only dismisses the dialog.
	 */
	private static void DMExit(Context context) {
		(new AlertDialog.Builder(context)).setMessage("确定退出？").setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	public void onBackPressed(Context context) {
		DMExit(context);
	}

	@Override
	public void getVerifiedInfo(Context context, OnVerifiedInfoCallback onVerifiedInfoCallback) {

	}

	@Override
	public void ObtainLoginPara(JSONObject jsonObject) {

	}

	@Override
	public void attachBaseContext(Activity activity, Context context) {

	}

	@Override
	public void onStart(Context context) {

	}

	@Override
	public void onRestart(Context context) {

	}

	@Override
	public void onStop(Context context) {

	}

	@Override
	public void onDestroy(Context context) {
		// Forwards the destroy event to the channel SDK.
		FancyManager.getInstance().onDestroy();
	}

	@Override
	public void onNewIntent(Context context, Intent intent) {

	}

	@Override
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onConfigurationChanged(Context context, Configuration configuration) {

	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

	}

	public void pay(final Context context, final PayParam payParam, final OnPayCallback onPayCallback) {
		// With DM_productId false, the game's productName and productDesc become the channel
		// product id and description directly.
		if (!DM_productId) {
			channelPay(context, payParam.productName, payParam.productDesc, payParam, onPayCallback);
		} else {
			// Order creation and the follow-up channel pay start from the main thread.
			MainLooperUtil.onRun(mActivity, new Runnable() {
				@Override
				public void run() {
					OtderBean otderBean = new OtderBean();
					otderBean.amount = payParam.money;
					otderBean.attach = payParam.attach;
					otderBean.appid = mAppId;
					otderBean.gameid = mGameId;
					otderBean.roleid = payParam.roleId;
					otderBean.serverid = payParam.serverid;
					otderBean.ext = payParam.ext;
					otderBean.third_userid = mThirdUid;
					otderBean.imeil = Util.getUniquePsuedoID();
					// Order prefix comes from the assets properties file, defaulting to qilin.
					otderBean.prefix = getChannel(context);


					QILINSDKManager.getInstance().complexOtder(mActivity, otderBean, new QILINHttpCliecnt.AyHttpListener() {
						@Override
						public void onSucc(String result) {
							MgLog.msg("pay complexOtder:" + result);
							try {
								JSONObject jsonObject = new JSONObject(result);

								int code = jsonObject.getInt("code");
								// Any code other than 1 is a backend rejection, and its msg is
								// routed to onFail.
								if (code != 1) {
									onFail(jsonObject.getString("msg"));
									return;
								}
								JSONObject jsonObjectData = jsonObject.getJSONObject("data");
								String productId = jsonObjectData.optString("goodsId");
								String productName = jsonObjectData.optString("goodsName");

								// A blank goodsId or goodsName falls back to the game's values;
								// for example, an empty goodsId sends payParam.productName as the
								// channel product id.
								if(TextUtils.isEmpty(productId))
									productId = payParam.productName;

								if(TextUtils.isEmpty(productName))
									productName = payParam.productDesc;

								channelPay(context, productId,productName
										,payParam, onPayCallback);

							} catch (Exception e) {
								// Malformed JSON, or a missing code, msg or data key, ends as a
								// pay error carrying the exception message.
								onFail(e.getMessage());
							}

						}

						@Override
						public void onFail(String result) {
							// onPayError delivers the failure to the game on the main thread with
							// code -1.
							onPayError(onPayCallback, result);
						}
					});

				}
			});

		}

	}

	/**
	 * Reports a user_pay role event before paying. The amount passed is getMoneyIntByFen, and
	 * attach fills two argument positions of the channel pay call.
	 */
	private void channelPay(final Context mContext, String productId,  String productDesc,PayParam payParam, final OnPayCallback onPayCallback){

		MainLooperUtil.onRun(mActivity, new Runnable() {
			@Override
			public void run() {
				Bundle mBundle = new Bundle();
				mBundle.putString("serverId", payParam.serverid);
				mBundle.putString("serverName", payParam.serverName);
				mBundle.putString("roleId",payParam.roleId);
				mBundle.putString("rolename", payParam.roleName);
				mBundle.putString("roleLevel", payParam.roleLevel);
				FancyManager.getInstance().rolestatis(mContext, mBundle, "user_pay");
				FancyManager.getInstance().pay(mContext, productId, payParam.getMoneyIntByFen(), productDesc, payParam.attach, payParam.attach,
						new QdPayCallback() {
							@Override
							public void onPayFinish(PayCallbackInfo info) {
								//支付回调完成
								// 回调支付的结果
								if (info.statusCode == 0) {
									onPayCallback.paySuccess(1,"支付成功");
								} else {
									onPayCallback.payError(-1, info.desc);
								}
							}
						});
			}
		});
	}

	private void onPayError(final OnPayCallback mOnPayCallback, final String errorMsg){
		MainLooperUtil.onRun(mActivity, new Runnable() {
			@Override
			public void run() {
				mOnPayCallback.payError(-1, errorMsg);
			}
		});

	}

	private String getChannel(Context context){
		// try-with-resources closes the asset stream; a missing file and a missing channel key
		// both yield qilin.
		try (InputStream in = context.getAssets().open("qilinsdk_config.properties")) {
			Properties prop = new Properties();
			prop.load(in);
			return prop.getProperty("channel", "qilin");
		}catch (Exception e){
			return "qilin";
		}
	}

	public void updateGameRoleData(Context context, RoleInfo roleInfo, OnUploadCallback callback) {
		// Role data is reported only after a successful login; otherwise just a toast is shown.
		if (!this.isLogin) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
		} else {
			MgLog.msg("updateGameRoleData roleInfo:" + new Gson().toJson(roleInfo));
			Bundle mBundle = new Bundle();
			mBundle.putString("serverId", roleInfo.serverId);
			mBundle.putString("serverName", roleInfo.serverName);
			mBundle.putString("roleId",roleInfo.roleId);
			mBundle.putString("rolename", roleInfo.roleName);
			mBundle.putString("roleLevel", roleInfo.roleLevel);
			// roleEvent 1 reports roleCreate and 3 reports enter; every other value, such as 0 or
			// 2, reports roleLevelUp.
			if(roleInfo.roleEvent==1){
				FancyManager.getInstance().rolestatis(context, mBundle, "roleCreate");
			}else if(roleInfo.roleEvent==3){
				FancyManager.getInstance().rolestatis(context, mBundle, "enter");
			}else
			FancyManager.getInstance().rolestatis(context, mBundle, "roleLevelUp");
		}
	}

	@Override
	public void onPause(Context context) {
		// Pause and resume go straight to the channel SDK.
		FancyManager.getInstance().onPause(context);
	}

	@Override
	public void onResume(Context context) {
		FancyManager.getInstance().onResume(context);
	}

	@Override
	public JSONObject getExtJson() {
		// No extra JSON is provided, so callers receive null.
		return null;
	}

}
