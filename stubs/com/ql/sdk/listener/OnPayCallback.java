// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.listener;

/**
 * Receives the result of a payment.
 */
public interface OnPayCallback {
    void paySuccess(int code, String msg);

    void payError(int code, String msg);
}
