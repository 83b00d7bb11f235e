package com.netease.mpay;

import java.util.ArrayList;
import java.util.List;

/** The game's AuthenticationCallback in the tests: each call it gets, in order ("login <uid>", ...). */
class RecordingCallback implements AuthenticationCallback {
    final List<String> events = new ArrayList<>();
    User user;

    public void onLoginSuccess(User user) {
        this.user = user;
        events.add("login " + user.uid);
    }

    public void onGuestBindSuccess(User user) {
        events.add("bind " + user.uid);
    }

    public void onLogout(String uid) {
        events.add("logout " + uid);
    }

    public void onDialogFinish() {
        events.add("finish");
    }
}
