/*
 * Decides whether the app runs on a physical device or an emulator. judgeTrueDevice first checks,
 * by reflection, whether the OS brand matches one special-cased value, and if so reports a real
 * device. Otherwise it treats a device that cannot resolve a dial screen, or whose build
 * properties look generic or test-signed, as an emulator. simulatorParams turns that verdict into
 * "0" for real or "1" for emulator.
 */
package cn.drabeto.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class JudgeSimulatorUtil {
    /**
     * 判定是否是真机
     */
    public static boolean judgeTrueDevice(Context context){
        boolean result = true;
        if(isHarmonyOS()){
            result = true;
        }else {
            result = !isAndroidSimulator(context);
        }
        Log.d("JudgeSimulatorUtil","judgeTrueDevice" + result);
        return result;
    }

    /**
     * 判定是否是模拟器（Android真机与鸿蒙真机会被误判）
     */
    private static boolean isAndroidSimulator(Context context){
        // A device with no activity for ACTION_DIAL is taken as an emulator before any build
        // property is checked.
        if(!canCallPhone(context)){
            return true;
        }

        // Any one match is enough, e.g. a fingerprint starting with "generic" or containing
        // "test-keys", or a model containing "Emulator".
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("virtual")
                || Build.SERIAL.equalsIgnoreCase("android")
                || "google_sdk".equals(Build.PRODUCT)
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            Log.d("JudgeSimulatorUtil","canGetBuildInfo:" + "true");
            return true;
        }
        Log.d("JudgeSimulatorUtil","canGetBuildInfo:" + "false");
        return false;
    }

    /**
     * 判定是否能打电话（打电话功能需要在鸿蒙os上进行。所以作为对鸿蒙真机的特化处理）
     */
    private static boolean canCallPhone(Context context){
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + 123456));
        intent.setAction(Intent.ACTION_DIAL);
        // resolveActivity only checks whether some app handles the intent; nothing is started and
        // the number is never dialed.
        boolean canCallPhone = intent.resolveActivity(context.getPackageManager()) != null;
        Log.d("JudgeSimulatorUtil","canCallPhone:" + canCallPhone);
        return canCallPhone;
    }

    //1:模拟器   0：非模拟器
    public static String simulatorParams(Context context) {
        if(judgeTrueDevice(context)){
            return "0";
        }else {
            return "1";
        }
    }

    private static boolean isHarmonyOS() {
        try {
            // Where the class or method is missing, the exception is caught below and the check
            // yields false.
            Class buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
