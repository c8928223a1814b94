/*
 * Logs at error level under one fixed tag. The two-argument form joins key and message with no
 * separator.
 */
package cn.drabeto.sdk.common.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "FancySdk";

    public static void print_red(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void print_red(String key, String msg) {
        Log.e(TAG, key + msg);
    }
}
