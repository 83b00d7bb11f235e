/*
 * Runs a payment flow in a WebView for the activity it serves. handlePostCreate creates the
 * helpers and layout, then loadPayPage reads order, user and currency data from the launching
 * intent and builds a payments URL on GlobalConfig.serviceUrl. The WebView first shows the loading
 * page, and the inner PayWebViewClient then loads the payments URL. That client sorts each URL
 * into a page state kept in the shared pageState field, replaces the bare order page with one that
 * carries credentials, and treats a return to the loading page as leaving the flow. Back and home
 * presses show a confirmation dialog while a background thread queries the order status, and the
 * last returnCode decides which PayResultHelper finish method the confirm button calls.
 */
package com.netease.mpay.channel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.ActivityDelegate;
import com.netease.mpay.DebugLog;
import com.netease.mpay.GlobalConfig;
import com.netease.mpay.JsUrlCommandHandler;
import com.netease.mpay.LoginApi;
import com.netease.mpay.MpayConfig;
import com.netease.mpay.OrientationUtils;
import com.netease.mpay.PaymentCallback;
import com.netease.mpay.R;
import com.netease.mpay.WebErrorHandler;
import com.netease.mpay.net.RequestHelper;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.ScreenUtil;
import com.netease.mpay.widget.SystemUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;

public class PayWebPresenter extends ActivityDelegate {
    /**
     * Values for pageState, which PayWebViewClient sets from each URL it sees. LOADING drives the
     * delayed start-URL load and the exit handling, PAYMENT triggers the one-time history clear,
     * and ORDER changes how the home button and load errors behave.
     */
    private static final int PAGE_STATE_LOADING = 1;
    private static final int PAGE_STATE_PAYMENT = 2;
    private static final int PAGE_STATE_PAYMENT_SUCCESS = 3;
    private static final int PAGE_STATE_ORDER = 4;

    private String payMethod;
    private String gameId;
    private JsUrlCommandHandler actionHandler;
    private WebView webView;
    private AlertDialogHelper errorDialog;
    private PayResultHelper navigator;

    private String orderId;
    /**
     * Parsed once at construction. Any URL on this host that is neither the loading page nor the
     * start URL is treated as an order page.
     */
    private String host = Uri.parse(GlobalConfig.serviceUrl).getHost();
    private int pageState;
    /**
     * Set once the exact bare order URL is seen. After that, later same-host URLs no longer
     * trigger the credentialed reload.
     */
    private boolean orderPageLoaded = false;
    private String userId;
    private String token;
    /**
     * Holds -100 until the status query started in onActionBarHomeClicked returns. A dialog
     * answered before the query finishes is mapped using the earlier value.
     */
    private int returnCode = -100;
    private MpayConfig config;
    /**
     * When false, id and token are left out of both the payments and order URLs, and a missing
     * userId or token no longer stops loadPayPage.
     */
    private boolean loggedIn = true;
    private String currency;
    private String price;
    private String payType;
    private String paid;
    /**
     * When true, pay_type, paid and price are left out of the payments URL even if the intent
     * supplied them.
     */
    private boolean skipPaymentInfo = false;
    private Resources resources;


    public PayWebPresenter(Activity activity) {
        super(activity);
    }

    /**
     * Adds id and token only when logged in, plus a client version and the system language.
     * isOrderUrl matches the same path without a query, so both must keep the same shape. Example:
     * gameId g1 and orderId o9 give serviceUrl/games/g1/orders/o9.html?... here.
     */
    private String buildOrderUrl(String gameId, String orderId, String userId, String token) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (loggedIn) {
            params.add(new BasicNameValuePair("id", userId));
            params.add(new BasicNameValuePair("token", token));
        }
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        params.add(new BasicNameValuePair("language", SystemUtils.getSystemLanguage()));
        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/orders/" + orderId + ".html?" + RequestHelper.buildQueryString(params);
        return url;
    }

    private void setTitleText (String text) {
        super.initActionBar(text);
    }

    /**
     * Compares exact strings after trimming, so any query string makes this false. That includes
     * the URL built by buildOrderUrl.
     */
    private boolean isOrderUrl(String url) {
        String orderUrl = GlobalConfig.serviceUrl + "/games/" + gameId + "/orders/" + orderId + ".html";
        if (url.trim().equals(orderUrl.trim())) {
            return true;
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPayPage () {
        final Intent intent = activity.getIntent();

        // The configuration extra is optional. Without it the screen orientation is left as it is.
        config = (MpayConfig)intent.getSerializableExtra("9");
        if (null != config) {
            OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);
        }

        setTitleText(intent.getStringExtra("21"));
        orderId = intent.getStringExtra("8");

        loggedIn = intent.getBooleanExtra("20", true);
        gameId = intent.getStringExtra("4");
        payMethod = intent.getStringExtra("16");
        userId = intent.getStringExtra("1");
        token = intent.getStringExtra("3");
        currency = intent.getStringExtra("22");
        price = intent.getStringExtra("15");
        payType = intent.getStringExtra("17");
        skipPaymentInfo = intent.getBooleanExtra("19", false);
        paid = intent.getStringExtra("18");

        // Logged-in flows need both userId and token, and every flow needs currency. Otherwise the
        // page is never loaded.
        if ((loggedIn && ((null == userId || null == token)))
                || currency == null) {
            actionHandler.notifyStatus();
            return;
        }
        // The id must resolve to a callback registered with ChannelSelectActivity. A default of -1
        // or an unknown id ends the flow here.
        long callbackId = intent.getLongExtra("0", -1);
        PaymentCallback callback = ChannelSelectActivity.getCallback(callbackId);
        if (-1 == callbackId || null == callback) {
            actionHandler.notifyStatus();
            return;
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (loggedIn) {
            params.add(new BasicNameValuePair("id", userId));
            params.add(new BasicNameValuePair("token", token));
        }

        params.add(new BasicNameValuePair("pay_method", payMethod));
        params.add(new BasicNameValuePair("no_commit", "1"));
        params.add(new BasicNameValuePair("cv", "a2.10.3"));
        params.add(new BasicNameValuePair("region", GlobalConfig.getRegionCode()));
        // pay_type and paid are sent only when not blank, so a value that is all whitespace is
        // dropped.
        if (!skipPaymentInfo) {
            if (payType != null && !payType.trim().equals("")) {
                params.add(new BasicNameValuePair("pay_type", payType));
            }
            if (paid != null && !paid.trim().equals("")) {
                params.add(new BasicNameValuePair("paid", paid));
            }
        }
        params.add(new BasicNameValuePair("currency", currency));
        // Unlike pay_type and paid, price is added whenever it is non-null, even if it is blank.
        if (!skipPaymentInfo && price != null) {
            params.add(new BasicNameValuePair("price", price));
        }
        params.add(new BasicNameValuePair("lang", SystemUtils.getGameLanguageTag()));

        String url = GlobalConfig.serviceUrl + "/games/" + gameId + "/orders/" + orderId + "/payments";

        // The parameters are joined with ? unless the assembled URL already parses with a query,
        // which can only come from serviceUrl; in that case they are joined with &.
        if (Uri.parse(url).getQuery() == null) {
            url += "?" + RequestHelper.buildQueryString(params);
        } else {
            url += "&" + RequestHelper.buildQueryString(params);
        }

        webView = (WebView)activity.findViewById(R.id.netease_mpay__content);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is given the payments URL, but the loading page is loaded first.
        // onPageFinished then loads the payments URL, so this order is needed.
        webView.setWebViewClient(new PayWebViewClient(url));
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The app cache lives in a subdirectory of the app's cache dir named after this class's
        // package. It is capped at 16 * 1024 * 1024 = 16777216 bytes.
        String cachePath = new File(activity.getApplicationContext().getCacheDir(),
                this.getClass().getPackage().getName()).getAbsolutePath();
        webView.getSettings().setAppCacheMaxSize(16 * 1024 * 1024);
        webView.getSettings().setAppCachePath(cachePath);
        webView.getSettings().setAppCacheEnabled(true);
        webView.loadUrl(GlobalConfig.getLoadingPageUrl());
    }

    /**
     * Called from the check-result button of the order-page load-error dialog. It sets result code
     * 5 before finishing.
     */
    private void closeWithResult () {
        activity.setResult(5);
        activity.finish();
    }

    /**
     * handleBackPressed always returns true, so Back is swallowed. While the nav is hidden Back
     * does nothing; otherwise it goes through the same confirmation as the home button.
     */
    private void handleBack () {
        if (actionHandler.isNavVisible()) {
            onActionBarHomeClicked();
        }
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.handleConfigurationChanged(newConfig);

        // Reapplies GlobalConfig.language after every configuration change.
        SystemUtils.applyLanguage(activity, GlobalConfig.language);
    }

    @Override
    public void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            // On the order page, home skips the confirmation dialog and reports status directly.
            if (pageState == PAGE_STATE_ORDER) {
                actionHandler.notifyStatus();
            } else {
                onActionBarHomeClicked();
            }
            result = true;
        } else {
            result = super.handleOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        super.handlePostCreate(savedInstanceState);
        // Created before loadPayPage because its early exits and the web client use actionHandler.
        // setContentView must come before the findViewById in loadPayPage.
        navigator = new PayResultHelper(activity);
        actionHandler = new JsUrlCommandHandler(activity);
        activity.setContentView(R.layout.netease_mpay__pay_webpage);
        errorDialog = new AlertDialogHelper(activity);
        ScreenUtil.setup(activity);
        resources = activity.getResources();
        loadPayPage();
    }

    @Override
    public boolean handleBackPressed() {
        handleBack();
        return true;
    }

    @Override
    protected void onActionBarHomeClicked() {
        // Does nothing while finishing, so no dialog appears on a closing activity.
        if (activity.isFinishing()) {
            return;
        }

        // When the command handler disallows going back, status is reported instead of asking the
        // user.
        if (!actionHandler.isBackEnabled()) {
            actionHandler.notifyStatus();
            return;
        }

        final Dialog dialog = new Dialog(activity, R.style.NeteaseMpay_AlertDialog);
        dialog.setContentView(R.layout.netease_mpay__alert_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        TextView messageView = (TextView)dialog.findViewById(R.id.netease_mpay__alert_message);
        Button positiveButton = (Button)dialog.findViewById(R.id.netease_mpay__alert_positive);
        Button negativeButton = (Button)dialog.findViewById(R.id.netease_mpay__alert_negative);
        messageView.setText(R.string.netease_mpay__mpay_return_game);
        positiveButton.setText(R.string.netease_mpay__mpay_continue);
        negativeButton.setText(R.string.netease_mpay__mpay_confirm_return_game);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Mapping: -100 and 1 give unknown, 0 and 7 give failure, 4 gives success, and any
                // other code gives unknown.
                switch (returnCode) {
                    case -100:
                    case 1: {
                        navigator.finishWithUnknown();
                        break;
                    }
                    case 0:
                    case 7: {
                        navigator.finishWithFailure();
                        break;
                    }
                    case 4: {
                        navigator.finishWithSuccess();
                        break;
                    }
                    default: {
                        navigator.finishWithUnknown();
                        break;
                    }
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Runs off the UI thread after the dialog is shown and only updates returnCode. A
        // LoginException leaves the previous value, so confirming may map -100 to unknown.
        new Thread() {
            @Override
            public void run() {
                try {
                    returnCode = new LoginApi(activity, gameId).queryOrderStatus(userId, gameId, token, orderId, loggedIn);
                } catch (LoginApi.LoginException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Constructing it resets pageState to LOADING and its own one-shot flags. Each instance
     * therefore handles one run: the loading page, then startUrl, then the order pages.
     */
    private class PayWebViewClient extends WebViewClient {
        private String startUrl;
        /**
         * Lets clearHistory run only on the first finished payment page, which drops the loading
         * page from the back stack.
         */
        private boolean historyCleared;
        /**
         * Makes sure startUrl is loaded only once from the loading page.
         */
        private boolean reloaded;
        /**
         * True once a start or order load has been scheduled, or a URL on another host was seen.
         * It decides whether a return to the loading page asks for confirmation or reports status
         * at once.
         */
        private boolean loadingOrder;

        public PayWebViewClient(String url) {
            this.startUrl = url;
            pageState = PAGE_STATE_LOADING;
            historyCleared = false;
            reloaded = false;
            loadingOrder = false;
        }

        // returns true when the url has been consumed and loading should stop
        private boolean handleUrl(WebView view, String url) {
            actionHandler.setNavVisible(true);

            // Command URLs handled by actionHandler are consumed and leave pageState unchanged.
            if (actionHandler.handleUrl(url)) {
                return true;
            } else {
                Integer state = PAGE_STATE_PAYMENT;
                Uri uri = Uri.parse(url);
                DebugLog.debug("host: " + uri.getHost());
                // URLs are checked in this order: the loading page, the start URL, the service
                // host, and anything else, which keeps PAYMENT. Example: with pageState PAYMENT, a
                // redirect to the loading page gives LOADING, so the flow exits instead of showing
                // it.
                if (url.equals(GlobalConfig.getLoadingPageUrl())) {
                    state = PAGE_STATE_LOADING;
                } else if (url.equals(startUrl)) {
                    state = PAGE_STATE_PAYMENT;
                } else if (uri.getHost() != null && uri.getHost().equals(host)) {
                    if (!orderPageLoaded) {
                        loadingOrder = false;
                        orderPageLoaded = isOrderUrl(url);
                        // The first exact bare order URL is stopped. 33 ms later, on the current
                        // thread's looper, it is replaced by the credentialed URL from
                        // buildOrderUrl.
                        if (orderPageLoaded && !loadingOrder) {
                            view.stopLoading();
                            final WebView webView = view;
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(buildOrderUrl(gameId, orderId, userId, token));
                                    loadingOrder = true;
                                }
                            }, 33);
                        }
                    }
                    // Every same-host URL here counts as the order page, including the
                    // credentialed reload.
                    state = PAGE_STATE_ORDER;
                } else {
                    loadingOrder = true;
                }
                // Reaching the loading page from any other state means the flow is leaving. The
                // URL is consumed, and pageState stays as it was.
                if (state == PAGE_STATE_LOADING && pageState != PAGE_STATE_LOADING) {
                    if (loadingOrder) {
                        onActionBarHomeClicked();
                    } else {
                        actionHandler.notifyStatus();
                    }
                    return true;
                }
                pageState = state;
            }
            return false;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Always resends, so reloading a POSTed page never prompts.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            // Command URLs do not count as finished pages.
            if (JsUrlCommandHandler.isUrlJsCommand(url)) {
                return;
            }
            if (pageState == PAGE_STATE_PAYMENT && !historyCleared) {
                view.clearHistory();
                historyCleared = true;
            }
            if (!activity.isFinishing()) {
                // The first time the loading page finishes, startUrl is loaded 33 ms later.
                // reloaded stops later finishes from repeating this.
                if (pageState == PAGE_STATE_LOADING && !reloaded) {
                    Handler h = new Handler();
                    final WebView webView = view;
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(startUrl);
                            loadingOrder = true;
                        }
                    }, 33);
                    reloaded = true;
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (activity.isFinishing()) {
                return;
            }
            DebugLog.debug("URL:onPageStarted: " + url);
            // Checked here as well as in shouldOverrideUrlLoading, because loads started with
            // loadUrl reach onPageStarted but not shouldOverrideUrlLoading.
            if (handleUrl(view, url)) {
                view.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (activity.isFinishing()) {
                return;
            }
            // On the order page, a load error offers checking the result (closeWithResult) or
            // aborting (notifyStatus). Other states use the shared pay error handler.
            if (pageState == PAGE_STATE_ORDER) {
                errorDialog.showDialog(resources.getString(R.string.netease_mpay__network_err_fatal),
                        resources.getString(R.string.netease_mpay__check_result),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeWithResult();
                            }
                        },
                        resources.getString(R.string.netease_mpay__pay_act_abort),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionHandler.notifyStatus();
                            }
                        },
                        false);
            } else {
                WebErrorHandler.handleWebErrorForPay(activity, view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false while finishing lets the WebView load the URL normally.
            if (activity.isFinishing()) {
                return false;
            }
            DebugLog.debug("URL:Override: " + url);
            if (handleUrl(view, url)) {
                return true;
            }
            return false;
        }
    }
}
