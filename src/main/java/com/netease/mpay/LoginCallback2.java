package com.netease.mpay;

import com.netease.mpay.LoginApi.LoginResult2;

/**
 * GoogleLoginHandler passes retriable false only for a connection failure that needs user
 * resolution.
 */
public interface LoginCallback2 {
    void onLoginSuccess(LoginResult2 result);
    void onFailure(String errMsg, boolean retriable);
}
