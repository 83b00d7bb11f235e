/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * Told when a login ends.
 */
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    /** code: 0 logged in, else failed. */
    void loginDone(int code);
}
