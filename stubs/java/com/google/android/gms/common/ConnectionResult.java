/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is not part of
 * this project: why a GoogleApiClient did not connect. The stand-in's one resolvable failure is
 * SIGN_IN_REQUIRED; its resolution is the sign-in screen, answered with what the run handed to
 * signin.SignInStandIn (no screen, no network) as the activity result of the given request code: OK once
 * signed in (the caller then connects again), CANCELED, or RESULT_SIGN_IN_FAILED.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import signin.SignInStandIn;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;
    public static final int CANCELED = 13;
    public static final int API_UNAVAILABLE = 16;

    // the Games result code of a sign-in that failed
    private static final int RESULT_SIGN_IN_FAILED = 10002;

    private final int errorCode;
    // the client that signs in through the resolution, null when there is none
    private final GoogleApiClient signInClient;

    public ConnectionResult(int errorCode, GoogleApiClient signInClient) {
        this.errorCode = errorCode;
        this.signInClient = signInClient;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return signInClient != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        SignInStandIn.Answer answer = SignInStandIn.take("google");
        int resultCode = Activity.RESULT_CANCELED;
        if (answer.userId != null) {
            signInClient.signIn(answer.userId, answer.name);
            resultCode = Activity.RESULT_OK;
        } else if (answer.failure != null) {
            Log.w("GoogleSignIn", "sign-in failed: " + answer.failure);
            resultCode = RESULT_SIGN_IN_FAILED;
        }
        SignInStandIn.deliverResult(activity, requestCode, resultCode, null);
    }
}
