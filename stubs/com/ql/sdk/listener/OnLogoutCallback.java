// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.listener;

/**
 * Told when the user has logged out.
 */
public interface OnLogoutCallback {
    void onSuccess();
}
