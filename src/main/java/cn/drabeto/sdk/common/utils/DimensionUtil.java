/*
 * Converts between dp and pixels, formats sizes as text, and reads the screen width, height and
 * density. Each method fetches fresh DisplayMetrics from the default display of the context's
 * WindowManager.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DecimalFormat;

public class DimensionUtil
{
  public static int dip2px(Context context, int dip)
  {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    // Adding 0.5 before the int cast rounds to the nearest value: 15 dip at density 1.5 gives 22.5
    // + 0.5, so 23 px.
    return (int)(0.5F + dip * metrics.density);
  }

  public static int px2dip(Context context, int px)
  {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    // Rounds the same way: 45 px at density 2.0 gives 22.5 + 0.5, so 23 dip.
    return (int)(0.5F + px / metrics.density);
  }

  public static String convertSize2String(int size)
  {
    // The input is read as kilobytes, with at most two decimals: 512 gives "512K", 1536 gives
    // "1.5M" and 3145728 gives "3G".
    DecimalFormat format = new DecimalFormat("#.##");
    if (size / 1024 < 1)
      return size + "K";
    if (size / 1048576 < 1)
      return format.format(size / 1024.0D * 1.0D) + "M";
    if (size / 1073741824 < 1)
      return format.format(size * 1.0D / 1048576.0D) + "G";
    return format.format(1024.0D * (size * 1.0D) / 1073741824.0D) + "G";
  }

  public static int getScreenWidth(Context context)
  {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }

  public static int getScreenHeight(Context context)
  {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }

  public static float getDensityValue(Context context)
  {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return metrics.density;
  }
}
