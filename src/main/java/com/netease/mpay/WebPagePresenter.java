/*
 * Loads the URL from intent extra "16" into a WebView, titled from extra "15", and applies the
 * screen orientation from the optional config. Back first walks the web history and closes the
 * activity only when there is nothing left to go back to.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.widget.ScreenUtil;

public class WebPagePresenter extends ActivityDelegate {
    private WebView webView;
    private String url;
    private String title;
    private MpayConfig config;

    private class WebPageClient extends WebViewClient {
        /**
         * Returning false keeps every link loading inside this WebView instead of handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    public WebPagePresenter(Activity activity) {
        super(activity);
    }

    private void setPageTitle() {
        super.initActionBar(this.title);
    }

    private void goBackOrFinish() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            this.activity.finish();
        }
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean result;
        // One fixed menu id finishes the activity; every other item goes to the superclass.
        if (item.getItemId() == 16908332) {
            this.activity.finish();
            result = true;
        } else {
            result = super.handleOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void handlePostCreate(Bundle savedInstanceState) {
        Intent intent = this.activity.getIntent();
        this.config = (MpayConfig) intent.getSerializableExtra("2");
        // Orientation is applied only when a config was passed.
        if (this.config != null) {
            OrientationUtils.applyScreenOrientation(this.activity, this.config.mScreenOrientation);
        }
        this.url = intent.getStringExtra("16");
        // Without a URL the activity finishes before the superclass setup and before any content
        // is set.
        if (this.url == null) {
            this.activity.finish();
            return;
        }
        this.title = intent.getStringExtra("15");
        super.handlePostCreate(savedInstanceState);
        this.activity.setContentView(R.layout.netease_mpay__login_web_page);
        ScreenUtil.setup(this.activity);
        // The title can be null when extra "15" is absent; it is passed to the action bar
        // unchanged.
        setPageTitle();
        this.webView = (WebView) this.activity.findViewById(R.id.netease_mpay__login_web_page);
        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setCacheMode(-1);
        this.webView.setWebViewClient(new WebPageClient());
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setScrollBarStyle(0);
        this.webView.loadUrl(this.url);
    }

    @Override
    public void handlePostResume() {
        super.handlePostResume();
    }

    @Override
    public void handlePause() {
        super.handlePause();
    }

    @Override
    public boolean handleBackPressed() {
        goBackOrFinish();
        // Always reports the back press as handled, since goBackOrFinish covers both cases.
        return true;
    }

    @Override
    protected void onActionBarHomeClicked() {
        super.onActionBarHomeClicked();
        this.activity.finish();
    }
}
