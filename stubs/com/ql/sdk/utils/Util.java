// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.utils;

import android.os.Build;

import java.util.UUID;

public class Util {

    /**
     * A stable pseudo device id derived from Build fields; needs no permission.
     */
    public static String getUniquePsuedoID() {
        String devIdShort = "35" + len(Build.BOARD) % 10 + len(Build.BRAND) % 10 + len(Build.DEVICE) % 10
                + len(Build.MANUFACTURER) % 10 + len(Build.MODEL) % 10 + len(Build.PRODUCT) % 10;
        return new UUID(devIdShort.hashCode(), "serial".hashCode()).toString();
    }

    private static int len(String s) {
        return s == null ? 0 : s.length();
    }
}
