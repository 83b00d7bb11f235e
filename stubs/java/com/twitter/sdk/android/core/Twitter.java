/*
 * Stand-in for Twitter Kit's Twitter (com.twitter.sdk.android.core), which is not part of this project:
 * initialize hands the app's key and secret to TwitterCore.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        TwitterCore.getInstance().setAuthConfig(config.authConfig);
    }
}
