/*
 * A pay pane whose confirm button asks PayDetailView for a charge. payString then supplies the
 * charge response's Alipay config string as the text to pay with, for both payment ids this view
 * is built with.
 */
package cn.drabeto.sdk.pay.ali;

import android.view.View;

import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.entity.ChargeResp;
import cn.drabeto.sdk.pay.view.PayDetailView;

/**
 * 支付宝 (6) and 支付宝扫码 (8): pays with the charge's Alipay string.
 */
public class AlipayView extends PayDetailView {

    public AlipayView(GuildPayActivity activity, int paymentId) {
        super(activity, paymentId);
    }

    @Override
    public void activityCreated() {
        detailConfirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCharge();
            }
        });
    }

    @Override
    protected String payString(ChargeResp resp) {
        return resp.getAlipayConfigStr();
    }
}
