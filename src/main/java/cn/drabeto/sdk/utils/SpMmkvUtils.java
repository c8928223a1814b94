/*
 * Stores strings, ints and booleans in a private SharedPreferences file named "mmkv". Each get,
 * put and remove method opens that file again from the given Context. Missing keys read as "", 0
 * or false.
 */
package cn.drabeto.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基于 SharedPreferences（文件名 "mmkv"）的键值存储
 */

public class SpMmkvUtils {
    /**
     * Does nothing; the other methods need no setup before use.
     */
    public static void init(Context context) {
    }


    public static void putValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes to disk before returning; its success flag is ignored.
        editor.commit();
    }

    public static String getValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void putIntValue(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // apply updates memory at once and writes to disk in the background, so a following
        // getIntValue already sees the value.
        editor.apply();
    }

    public static int getIntValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        // Reading a key stored with another type, e.g. one saved through putValue, throws
        // ClassCastException.
        return sp.getInt(key, 0);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBooleanValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        // Removal uses commit like putValue, so the change is on disk when this returns.
        editor.commit();
    }


    /**
     * Discount key pair read and written by MoneyDiscountHelper; the base reads as 0 through
     * getIntValue until it is saved.
     */
    public static final String KEY_DISCOUNT  = "KEY_DISCOUNT";
    public static final String KEY_DISCOUNT_BASE  = "KEY_DISCOUNT_BASE";
    public static final String KEY_FLOAT_DISPLAY = "key_float_display";
    public static final String KEY_HORIZONTAL_ORIENTATION="key_horizontal_orientation";
    public static final String KEY_VERTICAL_ORIENTATION="key_vertical_orientation";
    public static final String KEY_HTTPS_FLOAT_URL = "KEY_HTTPS_FLOAT_URL";
    public static final String KEY_CLICK_AGREE = "KEY_CLICK_AGREE";
}
