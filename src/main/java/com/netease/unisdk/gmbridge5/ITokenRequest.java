package com.netease.unisdk.gmbridge5;

/** Asks the game for a token; the game answers through GmBridge.setGenTokenResponse. */
public interface ITokenRequest {
    void doRequest();
}
