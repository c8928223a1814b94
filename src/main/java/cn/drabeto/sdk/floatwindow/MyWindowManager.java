/*
 * Puts a draggable ball into the game activity's content view, opens a web user center when the
 * ball is tapped, and shows a web notice in a dialog. The floatBall field is the shared state:
 * createFloatBall fills it, and removeFloatBall, which FloatWindowService.onDestroy calls, empties
 * it. Opening the user center reads and flips the static flags on FloatWindowService, so later
 * taps do nothing until canOpenUserCenter is set back to true.
 */
package cn.drabeto.sdk.floatwindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.drabeto.sdk.common.utils.DimensionUtil;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.floatwindow.fancy.DragLinearImageView;
import cn.drabeto.sdk.utils.SpMmkvUtils;

/**
 * The float ball over the game's screen, and the popup notice after login.
 */
public class MyWindowManager {
    /**
     * The single ball used by every activity; null before the first create and after removal.
     */
    private static DragLinearImageView floatBall;

    /** Adds the ball to the game's content once; a tap opens the user center. */
    public static void createFloatBall(final Context context) {
        // Only a live Activity has a content view to add the ball to, and a finishing one would
        // lose it at once.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        // A ball that still has a parent is on screen, so a second call adds no duplicate; a ball
        // that was detached some other way is replaced by a new one.
        if (floatBall != null && floatBall.getParent() != null) {
            return;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        floatBall = new DragLinearImageView(context);
        ImageView img = new ImageView(context);
        img.setImageResource(ResUtil.getDrawableId(context, "guild_float_ball"));
        int size = DimensionUtil.dip2px(context, 48);
        floatBall.addView(img, size, size);
        floatBall.setDragImageListener(new DragLinearImageView.DragImageClickListener() {
            @Override
            public void onClick() {
                openUserCenter(context);
            }
        });
        content.addView(floatBall, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void removeFloatBall() {
        if (floatBall != null && floatBall.getParent() != null) {
            ((ViewGroup) floatBall.getParent()).removeView(floatBall);
        }
        // Cleared even when it had no parent, so the next createFloatBall builds a fresh ball.
        floatBall = null;
    }

    static void openUserCenter(Context context) {
        if (!FloatWindowService.canOpenUserCenter) {
            return;
        }
        // The flag is set before the web view is built, so taps that arrive meanwhile stop at the
        // check above.
        FloatWindowService.canOpenUserCenter = false;
        FloatWindowService.userCenterShown = true;
        // The URL is the float_window_url that LoginView.onLoginAnswer stores after a successful
        // login.
        new FloatWebView(context, SpMmkvUtils.getValue(context, SpMmkvUtils.KEY_HTTPS_FLOAT_URL)).show();
    }

    public static void showFloatNotice(Context context, String url) {
        if (context == null) {
            return;
        }
        // Loads the given URL in the dialog's web view; the close button is wired to dismiss the
        // dialog.
        final Dialog dialog = new Dialog(context, ResUtil.getStyleId(context, "guild_waiting_dialog"));
        dialog.setContentView(ResUtil.getLayoutId(context, "guild_float_notice"));
        WebView webView = dialog.findViewById(ResUtil.getId(context, "guild_notice_webview"));
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        dialog.findViewById(ResUtil.getId(context, "guild_notice_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
