/*
 * Maps the page string in the launch intent to a delegate, then calls that delegate around each
 * Activity callback. Creation wraps super.onCreate, with handleCreate before it and
 * handlePostCreate after it. Start, resume, post-resume, save-state, result and configuration
 * hooks run after the superclass call; pause, stop and destroy hooks run before it. Subclasses
 * replace only createDelegate and their launch-intent helper, and reuse buildIntent and all of
 * this forwarding.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.netease.mpay.channel.ChannelActivity;
import com.netease.mpay.channel.ChannelSelectActivity;
import com.netease.mpay.channel.PayWebPresenter;

/**
 * Hosts one ActivityDelegate page, named in its launch intent, and forwards the activity's
 * lifecycle to it. This host shows the pay pages; MpayLoginActivity and MpayLoginActionBarActivity
 * show the login pages.
 */
public class MpayActivity extends Activity {
    /**
     * Extra key that carries the page name: buildIntent writes it and onCreate reads it back.
     */
    static final String EXTRA_PAGE = "mpay_page";

    private ActivityDelegate delegate;

    /**
     * The host class chooses whose createDelegate will resolve the page. With null extras, the
     * page key is the intent's only extra. For example, extras holding mpay_page "pay" plus page
     * "pay_webview" give an intent naming "pay_webview".
     */
    static Intent buildIntent(Context context, Class<? extends Activity> host, String page, Bundle extras) {
        Intent intent = new Intent(context, host);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // after the extras: a page that passes its own extras on names the next page here
        intent.putExtra(EXTRA_PAGE, page);
        return intent;
    }

    public static Intent getLaunchIntent(Context context, String page, Bundle extras) {
        return buildIntent(context, MpayActivity.class, page, extras);
    }

    /**
     * The page's delegate, or null for a page this host does not show.
     */
    protected ActivityDelegate createDelegate(String page) {
        // The equals calls are made on the literals, so a null page from an intent with no extra
        // falls through to null without throwing.
        if ("pay".equals(page)) {
            return new ChannelSelectActivity(this);
        } else if ("pay_webview".equals(page)) {
            return new PayWebPresenter(this);
        } else if ("gashplus".equals(page)) {
            // gashplus and paymentwall share one delegate class and are told apart only by the int
            // passed with it.
            return new ChannelActivity(this, 1001);
        } else if ("paymentwall".equals(page)) {
            return new ChannelActivity(this, 1002);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An unknown or missing page name leaves delegate null for the whole life of this
        // activity.
        delegate = createDelegate(getIntent().getStringExtra(EXTRA_PAGE));
        if (delegate == null) {
            // super.onCreate is still called before finishing, because Android requires onCreate
            // to call through to the superclass.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        delegate.handleCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        delegate.handlePostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate can finish with no delegate, and callbacks such as onDestroy still reach this
        // host after that, so every forwarder checks for null.
        if (delegate != null) {
            delegate.handleStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.handleResume();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (delegate != null) {
            delegate.handlePostResume();
        }
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy are forwarded before the superclass call, the reverse of the
        // start and resume order.
        if (delegate != null) {
            delegate.handlePause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (delegate != null) {
            delegate.handleStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) {
            // handleDestroy marks the delegate destroyed, so its isFinished returns true from here
            // on.
            delegate.handleDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (delegate != null) {
            delegate.handleSaveState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (delegate != null) {
            delegate.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (delegate != null) {
            delegate.handleConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees the item only when there is no page or the page returns false.
        if (delegate != null && delegate.handleOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A true result skips the default back handling, which would finish this activity.
        if (delegate != null && delegate.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
