/*
 * Stand-in for the crash report library (com.netease.androidcrashhandler), outside code that is not part of
 * this project. There is no report server here: reports are logged. Only the members the project's code calls.
 */
package com.netease.androidcrashhandler;

public class AndroidCrashHandler {
    private static final AndroidCrashHandler INSTANCE = new AndroidCrashHandler();
    private final MyNetworkUtils networkUtils = new MyNetworkUtils();

    public static AndroidCrashHandler getInstance() {
        return INSTANCE;
    }

    public MyNetworkUtils getNetworkUtils() {
        return networkUtils;
    }
}
