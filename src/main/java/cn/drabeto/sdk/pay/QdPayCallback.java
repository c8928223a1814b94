/*
 * Receives the outcome of a payment as a PayCallbackInfo.
 */
package cn.drabeto.sdk.pay;

import cn.drabeto.sdk.pay.entity.PayCallbackInfo;

public interface QdPayCallback {
    void onPayFinish(PayCallbackInfo info);
}
