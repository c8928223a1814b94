package cn.drabeto.sdk.pay.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.drabeto.sdk.common.utils.ResUtil;

/**
 * Tells the player the payment went through; its button hands the result on.
 */
public class SuccessDialog extends Dialog {

    public SuccessDialog(Activity activity, View.OnClickListener onConfirm) {
        super(activity, ResUtil.getStyleId(activity, "guild_scan_view_dialog"));
        setContentView(ResUtil.getLayoutId(activity, "guild_pay_success_dialog"));
        setCancelable(false);
        findViewById(ResUtil.getId(activity, "guild_success_btn")).setOnClickListener(onConfirm);
    }
}
