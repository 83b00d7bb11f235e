/*
 * Stand-in for the UniSDK GM plug-in (outside code, not part of this project): the glue that the UniSDK
 * framework loads beside the channel. It builds the GM library (com.netease.unisdk.gmbridge5.GmBridge) on
 * the game's activity, hands it the game's extend-func calls by methodId, the float button, resume/pause and exit,
 * and raises the game's extend-func callback when the library asks for a token ("genToken") or its page
 * closes ("onWebClose").
 */
package com.netease.ntunisdk;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.ITokenRequest;
import com.netease.unisdk.gmbridge5.IWebCloseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkGmBridge extends SdkBase implements ITokenRequest, IWebCloseListener {
    private static final String TAG = "UniSDK gmbridge";

    private final GmBridge mGmBridge;

    public SdkGmBridge(Context ctx) {
        super(ctx);
        mGmBridge = new GmBridge(ctx);
        mGmBridge.setTokenRequest(this);
        mGmBridge.setWebCloseListener(this);
    }

    @Override
    public void setDebugMode(boolean debug) {
        mGmBridge.setDebug(debug);
    }

    /** methodIds: ntSetRoleId, ntSetGenTokenResponse, ntOpenGMPage, ntReceiveMessage, ntSetLanguage. */
    @Override
    public void extendFunc(String json) {
        JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "extendFunc: not JSON: " + json);
            return;
        }
        String methodId = data.optString("methodId");
        if ("ntSetRoleId".equals(methodId)) {
            mGmBridge.setRoleId(data.optString("roleId"));
        } else if ("ntSetGenTokenResponse".equals(methodId)) {
            mGmBridge.setGenTokenResponse(data.optString("response"));
        } else if ("ntOpenGMPage".equals(methodId)) {
            mGmBridge.openGMPage(data.optString("refer"));
        } else if ("ntReceiveMessage".equals(methodId)) {
            mGmBridge.receiveMessage(json);
        } else if ("ntSetLanguage".equals(methodId)) {
            mGmBridge.setLanguage(data.optString("language"));
        }
    }

    @Override
    public void setFloatBtnVisible(boolean visible) {
        mGmBridge.setFloatBtnVisible(visible);
    }

    @Override
    public void sdkOnResume() {
        mGmBridge.sdkOnResume();
    }

    @Override
    public void sdkOnPause() {
        mGmBridge.sdkOnPause();
    }

    /** The game is ending (SdkMgr.ntExit): the GM library closes its page and stops its work. */
    @Override
    public void exit() {
        mGmBridge.destroy();
    }

    @Override
    public void doRequest() {
        extendFuncCall("{\"methodId\":\"genToken\"}");
    }

    @Override
    public void onWebClose() {
        extendFuncCall("{\"methodId\":\"onWebClose\"}");
    }
}
