package com.netease.unisdk.gmbridge5;

/** Told when the GM page closes. */
public interface IWebCloseListener {
    void onWebClose();
}
