/*
 * Builds and dismisses a modal waiting dialog made from resources looked up by name.
 * showWaitingDialog inflates the layout, starts the animation on its image, shows the dialog in
 * the named style and returns it. cancelDialog takes that returned dialog.
 */
package cn.drabeto.sdk.baseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;

import cn.drabeto.sdk.common.utils.ResUtil;

/**
 * The waiting dialog of the screens that are not part of the login stack.
 */
public class DialogView {

    public static Dialog showWaitingDialog(Activity activity, DialogInterface.OnCancelListener listener) {
        View layout = activity.getLayoutInflater().inflate(ResUtil.getLayoutId(activity, "guild_waiting_dialog"), null);
        View img = layout.findViewById(ResUtil.getId(activity, "guild_waiting_img"));
        img.startAnimation(AnimationUtils.loadAnimation(activity, ResUtil.getAnimId(activity, "guild_waiting_anim")));
        Dialog dialog = new Dialog(activity, ResUtil.getStyleId(activity, "guild_waiting_dialog"));
        dialog.setContentView(layout);
        // A touch outside does not dismiss the dialog. Back can still cancel it, and cancelling
        // calls the listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    public static void cancelDialog(Dialog dialog) {
        // A null dialog or one already hidden is left alone, so this can be called more than once.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
