/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * Told when a logout ends.
 */
package com.netease.ntunisdk.base;

public interface OnLogoutDoneListener {
    /** code: 0 logged out, else failed. */
    void logoutDone(int code);
}
