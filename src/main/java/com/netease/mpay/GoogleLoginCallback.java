/*
 * Receives a Google login's result, or its error and whether retrying is allowed.
 */
package com.netease.mpay;

import com.netease.mpay.LoginApi.LoginResult;

public interface GoogleLoginCallback {
    void onLoginSuccess(LoginResult result);
    void onFailure(String errMsg, boolean retriable);
}
