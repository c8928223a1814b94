/*
 * Thin wrappers over android.util.Log that send every message under one fixed tag, with the
 * caller's key bracketed in front; e.g. d("QdJSLinker", "x") logs "[QdJSLinker] x".
 */
package cn.drabeto.sdk.service.utils;

import android.util.Log;

public class QdMakeLog {

    public static void d(String key, String message) {
        Log.d("QdsdkWebus", "[" + key + "] " + message);
    }

    public static void w(String key, String message) {
        Log.w("QdsdkWebus", "[" + key + "] " + message);
    }

    public static void e(String key, String message) {
        Log.e("QdsdkWebus", "[" + key + "] " + message);
    }

    public static void i(String key, String message) {
        Log.i("QdsdkWebus", "[" + key + "] " + message);
    }

    public static void v(String key, String message) {
        Log.v("QdsdkWebus", "[" + key + "] " + message);
    }

}
