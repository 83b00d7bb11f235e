/*
 * Receives a login's outcome in place of an activity result: the server result on success, or a
 * message on failure.
 */
package com.netease.mpay;

public interface LoginCallback {

    void onLoginSuccess(LoginApi.LoginResult loginResult);

    void onLoginFailed(String message);
}
