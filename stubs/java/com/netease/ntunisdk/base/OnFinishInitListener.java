/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * Told once the channel plug-in's init ends.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    /** code: 0 done, 1 failed. */
    void finishInit(int code);
}
