/*
 * Drives a Twitter login screen through an ActivityDelegate. After creation it reads the caller's
 * intent extras and the Twitter key pair from manifest meta-data, initializes the Twitter SDK and
 * hands the work to a TwitterLoginHelper. Activity results are forwarded to that helper, and on
 * destroy its progress dialog is dismissed.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class TwitterLoginActivity extends ActivityDelegate {

    private Activity activity;
    private String accountId;

    private TwitterLoginHelper loginHelper;
    
    private String twitterKey;
    private String twitterSecret;
    
    /**
     * Reads the key and secret from the application's manifest meta-data; if the package lookup
     * fails, the stack trace is printed and both fields stay null, so the auth config below is
     * built from nulls.
     */
    private void loadTwitterKeys() {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            twitterKey = ai.metaData.getString("com.mpay.twitter.key");
            twitterSecret = ai.metaData.getString("com.mpay.twitter.secret");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public TwitterLoginActivity(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Relies on handlePostCreate having created loginHelper; the helper passes the result on
        // to the Twitter auth client only when the request code is the client's own.
        loginHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.handlePostCreate(savedInstanceState);

        // get data from intent
        Intent intent = activity.getIntent();
        accountId = intent.getStringExtra("1");
        
        String openid = intent.getStringExtra("3");
        boolean useOAuth = intent.getBooleanExtra("5", false);
        String accountName = intent.getStringExtra("6");
        
        loadTwitterKeys();
        TwitterAuthConfig authConfig =  new TwitterAuthConfig(twitterKey, twitterSecret);
        // The SDK is initialized here, before the helper starts, because the helper's TwitterCore
        // and TwitterAuthClient calls depend on an initialized SDK.
        Twitter.initialize(new TwitterConfig.Builder(activity).twitterAuthConfig(authConfig).build());
        
        // Only the OAuth branch passes accountName, which the helper uses to find a local guest
        // account to bind; the other constructor leaves useOAuth false. Both branches ask for a
        // progress dialog.
        if (useOAuth) {
            loginHelper = new TwitterLoginHelper(activity, accountId, openid, true, useOAuth, accountName);
        } else {
            loginHelper = new TwitterLoginHelper(activity, accountId, openid, true);
        }
        
        loginHelper.start();
    }

    @Override
    public void handleDestroy() {
        super.handleDestroy();
        // loginHelper is still null if the activity is destroyed before handlePostCreate ran.
        if (loginHelper != null) {
            loginHelper.dismissDialog();
        }
    }

}
