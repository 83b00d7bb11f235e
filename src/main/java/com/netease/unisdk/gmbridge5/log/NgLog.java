/*
 * Wraps android.util.Log for the library: error lines always reach the log, and debug lines only
 * after setDebug(true) has been called.
 */
package com.netease.unisdk.gmbridge5.log;

import android.util.Log;

public class NgLog {

    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
