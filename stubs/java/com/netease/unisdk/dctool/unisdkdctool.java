/*
 * Stand-in for the dctool network diagnosis library (com.netease.unisdk.dctool), outside code that is not part
 * of this project. It keeps the document the game fills and logs it when started. Only the members the
 * project's code calls.
 */
package com.netease.unisdk.dctool;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class unisdkdctool {
    private static final String TAG = "dctool";
    private static final Map<String, String> DOCUMENT = new LinkedHashMap<String, String>();

    private static void set(String key, Object value) {
        DOCUMENT.put(key, String.valueOf(value));
    }

    public static void ntSetProp(String key, String value) { set(key, value); }
    public static void ntResetDocument() { DOCUMENT.clear(); }
    public static void ntSetLogOpen(boolean open) { set("OpenLog", open); }
    public static void ntSetProduct(String v) { set("ProductName", v); }
    public static void ntSetChannelName(String v) { set("ChannelName", v); }
    public static void ntSetGroupId(String v) { set("GroupId", v); }
    public static void ntSetUserName(String v) { set("UserName", v); }
    public static void ntSetUserId(String v) { set("UserId", v); }
    public static void ntSetServerName(String v) { set("ServerName", v); }
    public static void ntSetServerIP(String v) { set("ServerIP", v); }
    public static void ntSetServerPort(int v) { set("ServerPort", v); }
    public static void ntSetServerListURL(String v) { set("ServerListURL", v); }
    public static void ntSetPatchListURL(String v) { set("PatchListURL", v); }
    public static void ntSetPatchURL(String v) { set("PatchURL", v); }
    public static void ntSetStartType(String v) { set("StartType", v); }
    public static void ntSetChannelSDKInitial(boolean v) { set("ChannelSDKInitial", v); }
    public static void ntSetChannelSDKSignIn(boolean v) { set("ChannelSDKSignIn", v); }
    public static void ntSetChannelSDKPayment(boolean v) { set("ChannelSDKPayment", v); }
    public static void ntSetScene(int v) { set("Scene", v); }
    public static void ntSetManualURL1(String v) { set("customize_host1", v); }
    public static void ntSetManualURL2(String v) { set("customize_host2", v); }
    public static void ntSetManualURL3(String v) { set("customize_host3", v); }

    /** There is no diagnosis server here: the document is logged. */
    public static void ntStart() {
        Log.i(TAG, "start " + DOCUMENT);
    }
}
