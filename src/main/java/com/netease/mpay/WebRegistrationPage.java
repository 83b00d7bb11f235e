/*
 * Hosts a registration web page and turns a login result found in the page's URLs into a stored
 * account and an activity result. initWebView reads the game id, config and start URL from the
 * launching intent and first loads a loading page. When that page finishes, DeviceInfoTask ensures
 * a device id exists, registering the device if needed, then loads the start URL with game_id,
 * device_id and cv parameters. Page starts and redirects go through JsUrlCommandHandler; a
 * successful result saves the account, fills a result Bundle and finishes the activity. Back walks
 * the WebView history and exits with result code 2 when none is left.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.net.RequestHelper;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.ScreenUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class WebRegistrationPage extends ActivityDelegate {
    private Resources resources;
    private AccountStore accountHelper;
    private WebView webView;
    private AlertDialogHelper dialogHelper;

    /**
     * From intent extra "13", default true; when true a welcome toast follows a successful login.
     */
    private Boolean autoFill;
    private String gameId;
    private MpayConfig config;
    /**
     * From intent extra "12"; loaded only after DeviceInfoTask has a device id, with query
     * parameters appended.
     */
    private String startUrl;


    private class PageWebViewClient extends WebViewClient {
        private JsUrlCommandHandler urlParser = new JsUrlCommandHandler(activity);

        /**
         * Stays 1 while the loading page is shown and becomes 2 once the start URL is requested.
         * onPageFinished uses it to start DeviceInfoTask only for the loading page and to clear
         * history once on the real page.
         */
        private int loadStage = 1;
        private boolean historyCleared = false;

        public PageWebViewClient() {
            super();
        }

        /**
         * Null or failed results are ignored and the page stays open. On success the account is
         * saved as current, and the device id is read from the store again. The Bundle uses
         * numeric string keys, e.g. "1" for the user id and "2" for the token, and result code 0
         * is set before finishing.
         */
        private void handleUrlResult(JsUrlCommandHandler.LoginResult loginResult) {
            if (null != loginResult && loginResult.success) {
                accountHelper.saveAccount(loginResult.id,
                        loginResult.displayUsername,
                        loginResult.token,
                        loginResult.loginType,
                        loginResult.bindUserId,
                        loginResult.clientUsername,
                        null,
                        true, true);
                if(autoFill)
                    LoginDelegate.showWelcomeToast(activity, gameId, loginResult.displayUsername, loginResult.loginType);
                Intent intent = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putString("0", accountHelper.loadDevice().deviceId);
                resultBundle.putString("1", loginResult.id);
                resultBundle.putString("2", loginResult.token);
                resultBundle.putString("9", loginResult.clientUsername);
                resultBundle.putString("6", loginResult.displayUsername);
                resultBundle.putString("3", loginResult.bindUserId);
                resultBundle.putInt("5", loginResult.loginType);

                intent.putExtras(resultBundle);

                activity.setResult(0, intent);
                activity.finish();
            }
        }

        /**
         * Returns true whenever the parser recognises the URL, even when the parsed result is a
         * failure, so such URLs are not loaded further.
         */
        private boolean tryHandleUrl(WebView view, String url) {
            JsUrlCommandHandler.LoginResult loginResult = urlParser.parseOAuthResult(url);
            boolean handled = false;
            if (null != loginResult) {
                handleUrlResult(loginResult);
                handled = true;
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!activity.isFinishing()) {
                // The first page finished after the start URL clears history, so Back cannot
                // return to the loading page; the flag keeps later pages' history.
                if(loadStage == 2 && !historyCleared) {
                    view.clearHistory();
                    historyCleared = true;
                }
                if(loadStage != 2) {
                    DeviceInfoTask task = new DeviceInfoTask();
                    task.execute();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A recognised URL also stops the load here, which covers loads started by loadUrl;
            // those do not go through shouldOverrideUrlLoading.
            if (!activity.isFinishing() && tryHandleUrl(view, url)) {
                view.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!activity.isFinishing()) {
                WebErrorHandler.handleWebError(activity, view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.debug("handle relocation: " + url);
            // While finishing, returning false lets the WebView load the URL itself; otherwise
            // only recognised URLs are intercepted.
            if (activity.isFinishing())
                return false;
            return tryHandleUrl(view, url);
        }

        /**
         * Resolves a device id on a background thread, then loads the start URL on the UI thread;
         * on failure it offers a retry dialog.
         */
        private class DeviceInfoTask extends AsyncTask<Integer, Void, Results.Result<String>> {
            DeviceRecord loginInfo;

            /**
             * Registers the device with its screen size in portrait order (1920 by 1080 pixels
             * becomes "1080x1920") and the app version code, which is -1 if the package lookup
             * fails. It then reloads the record and returns its device id.
             */
            private Results.Result<String> prepareLoginInfo() throws LoginApi.LoginException {
                if (loginInfo == null || loginInfo.deviceKey == null || loginInfo.deviceId == null) {
                    LoginApi proxy = new LoginApi(activity, gameId);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(displayMetrics);
                    int deviceWidth = displayMetrics.widthPixels;
                    int deviceHeight = displayMetrics.heightPixels;
                    String resolution;
                    if (deviceWidth < deviceHeight) {
                        resolution = deviceWidth + "x" + deviceHeight;
                    } else {
                        resolution = deviceHeight + "x" + deviceWidth;
                    }

                    PackageManager pm = activity.getPackageManager();
                    int version = -1;
                    try {
                        PackageInfo packInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                        version = packInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String media = com.netease.mpay.widget.SystemUtils.getDeviceInfo(activity);
                    LoginApi.DeviceInfo deviceInfo = proxy.registerDevice(version,
                            CryptoUtil.digest(com.netease.mpay.widget.DeviceInfo.getDeviceId(activity)),
                            android.os.Build.MODEL,
                            android.os.Build.VERSION.SDK_INT,
                            resolution, media);
                    accountHelper.saveDevice(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, media);
                } else if (loginInfo.deviceInfo == null) {
                    String media = com.netease.mpay.widget.SystemUtils.getDeviceInfo(activity);
                    accountHelper.saveDevice(loginInfo.deviceId, loginInfo.deviceKey, loginInfo.ursDeviceId, media);
                }

                loginInfo = accountHelper.loadDevice();
                return new Results.Result<String>().succeed(loginInfo.deviceId);
            }

            @Override
            protected Results.Result<String> doInBackground(Integer... integers) {
                // While the activity is finishing it returns an empty failure, which deliverResult
                // ignores for the same reason.
                if (activity.isFinishing())
                    return new Results.Result<String>().failWithMessage("");
                DeviceRecord loginCache = accountHelper.loadDevice();
                Results.Result<String> r;
                // An existing id and key skip registration entirely.
                if (loginCache != null && loginCache.deviceKey != null && loginCache.deviceId != null) {
                    r = new Results.Result<String>().succeed(loginCache.deviceId);
                } else {
                    try {
                        r = prepareLoginInfo();
                    } catch (LoginApi.LoginException e) {
                        // Only type two clears the stored device and non-default accounts here;
                        // other errors just report the exception's message.
                        if (e.isTypeTwo()) {
                            accountHelper.clearDevice();
                            accountHelper.clearNonDefaultAccounts();
                        }
                        return new Results.Result<String>().failWithMessage(e.getErrorMessage());
                    }
                }
                return r;
            }

            @Override
            protected void onPostExecute(Results.Result<String> r) {
                deliverResult(r);
            }

            /**
             * Does nothing once the activity is finishing. On success the load is posted to a
             * Handler created on the UI thread and runs 33 ms later. The parameters are joined
             * with "&" when the start URL already has a query and with "?" otherwise, e.g.
             * "page?x=1" becomes "page?x=1&game_id=...".
             */
            private void deliverResult(final Results.Result<String> r) {
                if(!activity.isFinishing()) {
                    if (r.success) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                String wrappedWebUrl;
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("game_id", gameId));
                                params.add(new BasicNameValuePair("device_id", r.data));
                                params.add(new BasicNameValuePair("cv", "a2.10.3"));
                                if(startUrl.contains("?")) {
                                    wrappedWebUrl = startUrl + "&" + RequestHelper.buildQueryString(params);
                                }
                                else {
                                    wrappedWebUrl = startUrl + "?" + RequestHelper.buildQueryString(params);

                                }
                                // Set before loading so the next onPageFinished clears history
                                // instead of starting another DeviceInfoTask.
                                loadStage = 2;
                                webView.loadUrl(wrappedWebUrl);
                            }
                        }, 33);
                    } else {
                        // The refresh button runs a new DeviceInfoTask, since an AsyncTask
                        // instance can execute only once; the cancel button finishes the activity.
                        dialogHelper.showDialog(r.message, resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeviceInfoTask task = new DeviceInfoTask();
                                task.execute();
                            }
                        }, resources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }, false);
                    }
                }
            }
        }
    }

    public WebRegistrationPage(Activity activity) {
        super(activity);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Intent extras are read in this order: "13" autoFill, "1" game id, "2" an MpayConfig
        // whose orientation is applied when present, then "12" the start URL.
        Intent intent = activity.getIntent();
        autoFill = intent.getBooleanExtra("13", true);
        gameId = intent.getStringExtra("1");

        config = (MpayConfig)intent.getSerializableExtra("2");
        if(config != null) {
            OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);
        }

        this.startUrl = intent.getStringExtra("12");

        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The first load is the loading page; its onPageFinished starts DeviceInfoTask, which
        // later loads the start URL.
        webView.loadUrl(GlobalConfig.getLoadingPageUrl());
    }

    private void initTitle() {
        super.initActionBar(resources.getString(R.string.netease_mpay__login_registration_title));
    }

    /**
     * Back pages through the WebView history first and leaves with result code 2 only when there
     * is nothing to go back to.
     */
    private void goBackOrExit() {
        if(this.webView.canGoBack()) {
            this.webView.goBack();
        }
        else {
            activity.setResult(2);
            activity.finish();
        }
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The home button exits with result 2 at once, without walking the WebView history as Back
        // does.
        if (item.getItemId() == android.R.id.home) {
            activity.setResult(2);
            activity.finish();
            handled = true;
        } else {
            handled = super.handleOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        super.handlePostCreate(savedInstanceState);
        activity.setContentView(R.layout.netease_mpay__login_web_page);

        ScreenUtil.setup(activity);
        resources = activity.getResources();
        // The store is keyed by the game id, so it is read before initWebView reads it again.
        gameId = activity.getIntent().getStringExtra("1");
        accountHelper = new AccountStore(activity, gameId);
        dialogHelper = new AlertDialogHelper(activity);
        initTitle();
        initWebView();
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
    public void handleDestroy() {
        if (webView != null) {
            // The current page is replaced by a blank one before the delegate is destroyed.
            webView.loadUrl("about:blank");
        }
        super.handleDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true after goBackOrExit, reporting the press as handled here.
        goBackOrExit();
        return true;
    }
}
