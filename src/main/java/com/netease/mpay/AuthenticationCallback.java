package com.netease.mpay;

/**
 * Receives the events of the login and user pages.
 */
public interface AuthenticationCallback {
    void onLoginSuccess(User user);

    void onGuestBindSuccess(User user);

    void onLogout(String uid);

    void onDialogFinish();
}
