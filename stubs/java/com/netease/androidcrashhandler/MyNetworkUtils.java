/*
 * Stand-in for the crash report library (com.netease.androidcrashhandler), outside code that is not part of
 * this project. Holds the default report (params every report starts from) and logs each report it is given.
 */
package com.netease.androidcrashhandler;

import android.util.Log;

public class MyNetworkUtils {
    private static final String TAG = "AndroidCrashHandler";
    private final MyPostEntity defaultPostEntity = new MyPostEntity();

    /** The shared default report; params set on it go with every later report. */
    public MyPostEntity getDefaultPostEntity() {
        return defaultPostEntity;
    }

    public void postScriptError(MyPostEntity entity) {
        Log.i(TAG, "script error report " + entity);
    }

    public void post(MyPostEntity entity) {
        Log.i(TAG, "report " + entity);
    }
}
