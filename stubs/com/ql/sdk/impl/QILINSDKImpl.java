// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.ql.sdk.bean.RoleInfo;
import com.ql.sdk.listener.OnExitCallback;
import com.ql.sdk.listener.OnLoginCallback;
import com.ql.sdk.listener.OnLogoutCallback;
import com.ql.sdk.listener.OnPayCallback;
import com.ql.sdk.listener.OnUploadCallback;
import com.ql.sdk.listener.OnVerifiedInfoCallback;
import com.ql.sdk.listener.PayParam;

import org.json.JSONObject;

/**
 * The channel adapter contract the aggregation SDK calls into.
 */
public interface QILINSDKImpl {
    void initApplication(Context context);

    void onCreate(Context context);

    void login(Context context, boolean isSwitchAccount);

    void login(Context context, boolean isSwitchAccount, OnLoginCallback onLoginCallback);

    void logout(Context context);

    void setUserLogoutCallback(OnLogoutCallback callback);

    void exit(Context context, OnExitCallback callback);

    void onBackPressed(Context context);

    void getVerifiedInfo(Context context, OnVerifiedInfoCallback onVerifiedInfoCallback);

    void ObtainLoginPara(JSONObject jsonObject);

    void attachBaseContext(Activity activity, Context context);

    void onStart(Context context);

    void onRestart(Context context);

    void onStop(Context context);

    void onDestroy(Context context);

    void onNewIntent(Context context, Intent intent);

    void onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Context context, Configuration configuration);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void pay(Context context, PayParam payParam, OnPayCallback onPayCallback);

    void updateGameRoleData(Context context, RoleInfo roleInfo, OnUploadCallback callback);

    void onPause(Context context);

    void onResume(Context context);

    JSONObject getExtJson();
}
