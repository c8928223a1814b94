/*
 * Runs a Runnable on the Android main thread: directly when already there, otherwise through the
 * caller's Activity or through a main-looper Handler created on first need.
 */
package com.ql.sdk.tudou;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qilin.sdk.util.MgLog;

public class MainLooperUtil {

    private static Handler mHandler;

    public static void onRun(Activity mActivity, Runnable runnable) {
        // Off the main thread, a live Activity is used first; a null or finishing one falls back
        // to the shared Handler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MgLog.msg("未在主线程调用");
            if (mActivity != null && !mActivity.isFinishing()) {
                MgLog.msg("Activity.runOnUiThread");
                mActivity.runOnUiThread(runnable);
            } else {
                // Created once, then reused for every later post.
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }

                MgLog.msg("Handler.post");
                mHandler.post(runnable);
            }
        } else {
            MgLog.msg("主线程调用");
            if (runnable != null) {
                runnable.run();
            }

        }
    }

}
