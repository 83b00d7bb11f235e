/*
 * Stand-in for the advert tracking library (com.netease.advertSdk.base), outside code that is not part of this
 * project. There is no tracking service here: events are logged. Only the members the project's code calls.
 */
package com.netease.advertSdk.base;

import android.util.Log;

import java.util.Map;

public class AdvertMgr {
    private static final String TAG = "AdvertMgr";
    private static final AdvertMgr INSTANCE = new AdvertMgr();

    public static AdvertMgr getInst() {
        return INSTANCE;
    }

    /** An event with its details per tracking channel. */
    public void trackEvent(String event, Map<String, String> channelDetails, Object extra) {
        Log.i(TAG, "trackEvent " + event + " " + channelDetails);
    }

    /** An event for one tracking channel. */
    public void trackEvent(String event, String channel, Object extra1, Object extra2) {
        Log.i(TAG, "trackEvent " + event + " on " + channel);
    }
}
