package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Host of the login web pages, which show a title bar: "0" a web page, "3" the registration page.
 */
public class MpayLoginActionBarActivity extends MpayActivity {

    public static Intent getLaunchIntent(Context context, String page, Bundle extras) {
        return buildIntent(context, MpayLoginActionBarActivity.class, page, extras);
    }

    @Override
    protected ActivityDelegate createDelegate(String page) {
        if ("0".equals(page)) {
            return new WebPagePresenter(this);
        } else if ("3".equals(page)) {
            return new WebRegistrationPage(this);
        }
        return null;
    }
}
