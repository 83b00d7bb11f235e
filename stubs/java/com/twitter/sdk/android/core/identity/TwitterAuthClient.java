/*
 * Stand-in for Twitter Kit's TwitterAuthClient (com.twitter.sdk.android.core.identity), which is not part of
 * this project. authorize shows no Twitter screen and touches no network: the person's answer is what the
 * run handed to signin.SignInStandIn, and it comes back as the activity result of getRequestCode(), which
 * the host hands to onActivityResult (as with the SDK). A signed-in person gets the token
 * tw.<user id>.<name> with a fresh secret, and becomes the active session.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;

import signin.SignInStandIn;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private static final String EXTRA_TOKEN = "tk";
    private static final String EXTRA_SECRET = "ts";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_SCREEN_NAME = "screen_name";
    private static final String EXTRA_ERROR = "error";

    private Callback<TwitterSession> pendingCallback;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pendingCallback = callback;
        SignInStandIn.Answer answer = SignInStandIn.take("twitter");
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (answer.userId != null) {
            byte[] secret = new byte[16];
            new SecureRandom().nextBytes(secret);
            StringBuilder hex = new StringBuilder();
            for (byte b : secret) {
                hex.append(String.format("%02x", b));
            }
            data.putExtra(EXTRA_TOKEN, "tw." + answer.userId + "." + answer.name);
            data.putExtra(EXTRA_SECRET, hex.toString());
            data.putExtra(EXTRA_USER_ID, Long.parseLong(answer.userId));
            data.putExtra(EXTRA_SCREEN_NAME, answer.name);
            resultCode = Activity.RESULT_OK;
        } else if (answer.failure != null) {
            data.putExtra(EXTRA_ERROR, answer.failure);
        }
        SignInStandIn.deliverResult(activity, REQUEST_CODE, resultCode, data);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pendingCallback;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET)),
                    data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_SCREEN_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.failure(new TwitterException(data.getStringExtra(EXTRA_ERROR)));
        } else {
            callback.failure(new TwitterException("Twitter sign-in was cancelled"));
        }
    }
}
