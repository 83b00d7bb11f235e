/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login), which is not part of this project. A
 * login shows no Facebook screen and touches no network: the person's answer is what the run handed to
 * signin.SignInStandIn, and it comes back as the activity result of the login's request code, which the
 * host hands to the CallbackManager (as with the SDK). A signed-in person gets the access token
 * fb.<user id>.<name>.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

import signin.SignInStandIn;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "access_token";
    private static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The stand-in's sign-in is the same whatever the behaviour. */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                finishLogin(resultCode, data, callback);
            }
        });
    }

    /** The sign-in screen's answer: the token of the person signed in, a failure, or a cancel. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SignInStandIn.Answer answer = SignInStandIn.take("facebook");
        Intent data = new Intent();
        int resultCode = Activity.RESULT_OK;
        if (answer.userId != null) {
            data.putExtra(EXTRA_TOKEN, "fb." + answer.userId + "." + answer.name);
        } else if (answer.failure != null) {
            data.putExtra(EXTRA_ERROR, answer.failure);
        } else {
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        }
        SignInStandIn.deliverResult(activity, LOGIN_REQUEST_CODE, resultCode, data);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
        } else if (data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else {
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), FacebookSdk.getApplicationId());
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
    }
}
