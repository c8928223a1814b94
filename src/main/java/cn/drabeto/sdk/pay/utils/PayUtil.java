/*
 * Helpers for the pay screen: a long toast, and the last used payment id, stored under one key in
 * the private guild_pay shared preferences.
 */
package cn.drabeto.sdk.pay.utils;

import android.content.Context;
import android.widget.Toast;

public class PayUtil {
    private static final String PREFS = "guild_pay";
    private static final String KEY_LAST_PAYMENT_ID = "last_payment_id";

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** The payment method used last, so the pay screen opens on it next time. */
    public static void putLastPaymentId(Context context, int paymentId) {
        // apply saves in the background without blocking the caller.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_PAYMENT_ID, paymentId).apply();
    }

    public static int getLastPaymentId(Context context) {
        // Returns 0 when no id has been saved yet.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAST_PAYMENT_ID, 0);
    }
}
