/*
 * A pay pane whose confirm button asks PayDetailView for a charge. payString then supplies the
 * charge response's WeChat pay info as the text to pay with, for both payment ids this view is
 * built with.
 */
package cn.drabeto.sdk.pay.weixin;

import android.view.View;

import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.entity.ChargeResp;
import cn.drabeto.sdk.pay.view.PayDetailView;

/**
 * 微信 (5) and 微信扫码 (7): pays with the charge's WeChat pay info.
 */
public class WeixinPayView extends PayDetailView {

    public WeixinPayView(GuildPayActivity activity, int paymentId) {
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
        return resp.getWeixinPayInfo();
    }
}
