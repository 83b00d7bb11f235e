/*
 * Hosts a web page in a WebView and shows the navigation bar that fits the orientation. Back,
 * forward and refresh act on the page; closing, through a button or a back press with no history
 * left, shows a confirm dialog. The open instance is kept in a static field, and GmBridge's close
 * listener is told when the page is destroyed.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.R;
import com.netease.unisdk.gmbridge5.data.I18nManager;

/**
 * The GM web page: opens the URL in the GM_WEBVIEW_URL extra, with back, forward, refresh and
 * close buttons on a top bar (portrait) or a right bar (landscape). Closing asks first.
 */
public class GMWebviewActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only by the instance that set it.
     */
    private static Activity sInstance;

    private WebView mWebView;
    private View mLoading;

    /** The open GM page, or null. */
    public static Activity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second page opened before the first is destroyed replaces the first here.
        sInstance = this;
        setContentView(R.layout.uni_gm_web_act);
        mLoading = findViewById(R.id.loading);
        // All eight buttons share onClick; each action has one id in the top bar and one in the
        // right bar.
        int[] buttons = {R.id.t_back, R.id.t_forward, R.id.t_refresh, R.id.t_close,
                R.id.r_back, R.id.r_forward, R.id.r_refresh, R.id.r_close};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // The bar is picked at start and again on each configuration change.
        showBar(getResources().getConfiguration());
        mWebView = (WebView) findViewById(R.id.web);
        // The pages run scripts and use DOM storage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading.setVisibility(View.GONE);
            }
        });
        // A missing extra gives a null URL.
        mWebView.loadUrl(getIntent().getStringExtra("GM_WEBVIEW_URL"));
    }

    private void showBar(Configuration config) {
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Exactly one bar is visible: the top one in portrait, the right one in landscape.
        findViewById(R.id.top_navigation_bar).setVisibility(landscape ? View.GONE : View.VISIBLE);
        findViewById(R.id.right_navigation_bar).setVisibility(landscape ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showBar(newConfig);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.t_back || id == R.id.r_back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (id == R.id.t_forward || id == R.id.r_forward) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if (id == R.id.t_refresh || id == R.id.r_refresh) {
            mWebView.reload();
        } else {
            showCloseConfirm();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and asks to close only once none is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            showCloseConfirm();
        }
    }

    private void showCloseConfirm() {
        final Dialog dialog = new Dialog(this, R.style.uni_gm_dialog);
        dialog.setContentView(R.layout.uni_gm_confirm_dialog);
        int[] ids = {R.id.confirm1_tv, R.id.confirm2_tv, R.id.cancel_tv, R.id.sure_tv};
        // Each text goes to the view at the same index in ids, so both arrays must stay in the
        // same order.
        int[] texts = {R.string.uni_gm_f_close_confirm1, R.string.uni_gm_f_close_confirm2,
                R.string.uni_gm_f_close_cancel, R.string.uni_gm_f_close_sure};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) dialog.findViewById(ids[i])).setText(I18nManager.getString(this, texts[i]));
        }
        dialog.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.sure_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page closes only on the confirm button; cancel just dismisses the dialog.
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
        // The size comes from dimension resources and is applied after show.
        dialog.getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.uni_gm_f_confirm_dialog_width),
                getResources().getDimensionPixelSize(R.dimen.uni_gm_f_confirm_dialog_height));
    }

    @Override
    protected void onDestroy() {
        // A newer page that has taken sInstance keeps it when an older one is destroyed.
        if (sInstance == this) {
            sInstance = null;
        }
        mWebView.destroy();
        super.onDestroy();
        // The close listener hears of every destroy, after the web view and the activity are torn
        // down.
        if (GmBridge.sWebCloseListener != null) {
            GmBridge.sWebCloseListener.onWebClose();
        }
    }
}
