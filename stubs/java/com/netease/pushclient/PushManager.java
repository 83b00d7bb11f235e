/*
 * Stand-in for the push client library's manager (com.netease.pushclient), outside code that is not part of
 * this project. There is no push service here, so no device id was ever handed out.
 */
package com.netease.pushclient;

public class PushManager {
    /** The id the push service gave this device; null, none was given. */
    public static String getDevId() {
        return null;
    }
}
