// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.listener;

/**
 * Callback for a role data upload; the adapter never calls it, so it declares no methods.
 */
public interface OnUploadCallback {
}
