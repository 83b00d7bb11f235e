package com.netease.mpay;

import android.app.Activity;

/**
 * Starts the SDK's initialization for one game: LoginTask loads the stored config, fetching it
 * from the server when needed, and reports the last account to the listener.
 */
public class LoginFlowController {
    private Activity activity;
    private String gameId;

    private LoginFlowController(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    public static LoginFlowController getInstance(Activity activity, String gameId) {
        return new LoginFlowController(activity, gameId);
    }

    public void startInit(boolean forceRefresh, boolean showProgress, LoginTask.LoginTaskListener listener) {
        new LoginTask(activity, gameId, forceRefresh, showProgress, listener).execute();
    }
}
