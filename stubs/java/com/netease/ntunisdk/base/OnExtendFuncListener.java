/*
 * Stand-in for the UniSDK framework (com.netease.ntunisdk.base), outside code that is not part of this project.
 * The game's listener for what a plug-in raises through extendFuncCall.
 */
package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}
