// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.qilin.sdk.util;

import android.util.Log;

public class MgLog {

    public static void msg(String s) {
        Log.d("MgLog", s == null ? "null" : s);
    }
}
