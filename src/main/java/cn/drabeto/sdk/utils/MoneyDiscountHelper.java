/*
 * Applies a stored discount ratio to prices. applyDiscountValue saves game_discount and
 * discount_base from a JSON object through SpMmkvUtils. The calculate methods then return money *
 * discount / base, rounded to a whole amount or to two decimals.
 */
package cn.drabeto.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyDiscountHelper {
    public static boolean needDiscount(Context context) {
        // A stored discount of 0, which is also the default when nothing was saved, means no
        // discount applies.
        return SpMmkvUtils.getIntValue(context, SpMmkvUtils.KEY_DISCOUNT) != 0;
    }

    //实际付款 四舍五入取整
    public static int calculateMoneyAfterDiscountInt(Context context, float money) {
        // The product is computed in float; e.g. money 648, discount 80 and base 100 give 518.4,
        // which rounds to 518.
        return (int) Math.round((double) (money * SpMmkvUtils.getIntValue(context, SpMmkvUtils.KEY_DISCOUNT) / SpMmkvUtils.getIntValue(context, SpMmkvUtils.KEY_DISCOUNT_BASE)));
    }

    //实际付款 保留两位小数
    public static float calculateMoneyAfterDiscount(Context context, float money) {
        return roundDecimalScale(money * SpMmkvUtils.getIntValue(context, SpMmkvUtils.KEY_DISCOUNT) / SpMmkvUtils.getIntValue(context, SpMmkvUtils.KEY_DISCOUNT_BASE), 2);
    }


    public static float roundDecimalScale(float value, int scale) {
        // Goes through Float.toString so the rounding sees the short decimal form; e.g. 1.005f
        // becomes "1.005", and HALF_UP yields 1.01.
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    public static void applyDiscountValue(Context context, JSONObject jsonObject) {
        //设置折扣比例
        try {
            // game_discount may arrive as a number or a string. Any other type leaves the stored
            // discount unchanged. A non-numeric string stores 0, as a missing one does.
            if (jsonObject.has("game_discount")) {
                Object object = jsonObject.get("game_discount");
                if (object instanceof Integer){
                    SpMmkvUtils.putIntValue(context, SpMmkvUtils.KEY_DISCOUNT, (int) object);
                }else if (object instanceof String){
                    SpMmkvUtils.putIntValue(context, SpMmkvUtils.KEY_DISCOUNT, jsonObject.optInt("game_discount"));
                }
            }else{
                SpMmkvUtils.putIntValue(context, SpMmkvUtils.KEY_DISCOUNT, 0);
            }
            if (jsonObject.has("discount_base")) {
                // getInt also accepts a numeric string; a value it cannot read as a number throws,
                // which skips the log line and leaves the stored base unchanged.
                SpMmkvUtils.putIntValue(context, SpMmkvUtils.KEY_DISCOUNT_BASE, jsonObject.getInt("discount_base"));
            }else {
                SpMmkvUtils.putIntValue(context, SpMmkvUtils.KEY_DISCOUNT_BASE, 100);
            }
            Log.i("MoneyDiscountHelper", "MoneyDiscountHelper applyDiscountValue:" + SpMmkvUtils.getIntValue(context, SpMmkvUtils.KEY_DISCOUNT));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
