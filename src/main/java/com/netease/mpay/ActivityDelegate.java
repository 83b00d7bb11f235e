package com.netease.mpay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * One page of the SDK. A host activity (MpayLoginActivity, MpayLoginActionBarActivity, MpayActivity)
 * builds the delegate named in its launch intent and forwards its lifecycle to these hooks; every
 * hook does nothing unless a page overrides it.
 */
public class ActivityDelegate {
    protected Activity activity;
    private boolean destroyed = false;

    public ActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs before the host's own onCreate, so a page can set its theme here.
     */
    public void handleCreate(Bundle savedInstanceState) {
    }

    /**
     * Runs right after the host's onCreate: the page reads its intent and sets its content view.
     */
    public void handlePostCreate(Bundle savedInstanceState) {
    }

    public void handleStart() {
    }

    public void handleResume() {
    }

    public void handlePostResume() {
    }

    public void handlePause() {
    }

    public void handleStop() {
    }

    public void handleDestroy() {
        destroyed = true;
    }

    public void handleSaveState(Bundle outState) {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void handleConfigurationChanged(Configuration newConfig) {
    }

    public boolean handleOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Returns true when the page has dealt with the back key; false lets the host finish.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Shows the title with an up button in the host's action bar, when its theme has one.
     */
    public void initActionBar(String title) {
        activity.setTitle(title);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void onActionBarHomeClicked() {
    }

    public boolean isFinished() {
        return destroyed || activity.isFinishing();
    }

    public boolean isActivityFinishing() {
        return activity.isFinishing();
    }
}
