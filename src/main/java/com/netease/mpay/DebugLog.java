/*
 * Writes debug strings to the Android log under the tag "MPayDebug".
 */
package com.netease.mpay;

import android.util.Log;

public class DebugLog {
    public static final void debug(String s) {
        Log.d("MPayDebug", s);
    }
    public static void logError(Throwable e) {
    }
}
