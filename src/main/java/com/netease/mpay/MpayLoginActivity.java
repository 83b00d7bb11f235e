/*
 * Resolves the login page names to their delegates and builds launch intents aimed at this host;
 * the lifecycle forwarding comes unchanged from MpayActivity.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Host of the login pages.
 */
public class MpayLoginActivity extends MpayActivity {

    /**
     * This static method hides MpayActivity.getLaunchIntent, so the intent built here opens this
     * class instead of MpayActivity.
     */
    public static Intent getLaunchIntent(Context context, String page, Bundle extras) {
        return buildIntent(context, MpayLoginActivity.class, page, extras);
    }

    @Override
    protected ActivityDelegate createDelegate(String page) {
        // Any other name, including the pay pages, gives null, and MpayActivity.onCreate then
        // finishes this host at once.
        if ("login".equals(page)) {
            return new LoginDelegate(this);
        } else if ("manage".equals(page)) {
            return new LoginManagementPresenter(this);
        } else if ("ursLogin".equals(page)) {
            return new UrsLoginPresenter(this);
        } else if ("facebook_login".equals(page)) {
            return new LoginActivity(this);
        } else if ("google_login".equals(page)) {
            return new GoogleLoginActivity(this);
        } else if ("twitter_login".equals(page)) {
            return new TwitterLoginActivity(this);
        } else if ("bind_login".equals(page)) {
            return new BindLoginPage(this);
        }
        return null;
    }
}
