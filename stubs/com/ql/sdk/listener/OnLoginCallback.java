// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.listener;

/**
 * Receives the result of a login.
 */
public interface OnLoginCallback {
    void onLoginSuccess(LoginResultParam param);

    void onLoginFailure(int code, String msg);
}
