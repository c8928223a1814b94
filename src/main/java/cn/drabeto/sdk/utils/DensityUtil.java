package cn.drabeto.sdk.utils;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
