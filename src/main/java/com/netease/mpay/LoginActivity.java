/*
 * Hosts a FacebookLogin inside an activity delegate. On creation it reads the login arguments from
 * the intent, builds FacebookLogin with the progress dialog enabled and starts the login, then
 * forwards activity results so the Facebook SDK can complete.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends ActivityDelegate {

    private FacebookLogin facebookLogin;
    private String account;

    public LoginActivity(Activity activity) {
        super(activity);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // facebookLogin is created in handlePostCreate, so that must have run before any result
        // arrives.
        facebookLogin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.handlePostCreate(savedInstanceState);
        Intent parent = activity.getIntent();
        // Extra 1 is passed on as appName, 3 as userId and 4 as password; 6 becomes extraValue
        // only when extra 5 is true.
        account = parent.getStringExtra("1");
        String userId = parent.getStringExtra("3");
        String token = parent.getStringExtra("4");
        boolean hasExtraArgs = parent.getBooleanExtra("5", false);
        String descLabel = parent.getStringExtra("6");
        String desc = parent.getStringExtra("7");
        if (hasExtraArgs) {
            facebookLogin = new FacebookLogin(activity, account, userId, token, true, hasExtraArgs, descLabel, desc);
        } else {
            facebookLogin = new FacebookLogin(activity, account, userId, token, true);
        }
        facebookLogin.login();
    }

    @Override
    public void handleSaveState(Bundle activityState) {
        super.handleSaveState(activityState);
        facebookLogin.dismissProgress();
    }
}
