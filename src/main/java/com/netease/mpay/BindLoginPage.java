/*
 * Shows a web page that binds the last stored account to a new login. A loading page appears
 * first, and a background task fetches or registers a device id. A register page is then loaded,
 * carrying that device id and the bound account's user id and token. Page starts and redirects are
 * checked by BindWebViewClient for a login result. Success replaces the bound account with the new
 * one and returns the ids to the caller, while code 1306 removes the bound account and finishes.
 * The client's loadStage moves from 1 to 2 when the register page is requested; this stops further
 * registration and triggers a single history clear.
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
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.net.RequestHelper;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DeviceInfo;
import com.netease.mpay.widget.ScreenUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号绑定页面
 */
public class BindLoginPage extends ActivityDelegate {
    /**
     * Assigned only in initWebView from the layout, which is why handleDestroy checks it for null.
     */
    private WebView webView;
    /**
     * Last account from the account store. Its userId, token, accountName, status and udid feed the
     * register URL and the cleanup after a login result.
     */
    private AccountRecord bindInfo;
    /**
     * Game id from intent extra "1". It keys the AccountStore, the device registration and the
     * register URL's game_id parameter.
     */
    private String gameId;
    /**
     * Read from intent extra "2" in initWebView; only its screen orientation is used, and a
     * missing config leaves the orientation unchanged.
     */
    private MpayConfig config;
    private AlertDialogHelper dialogHelper;
    private Resources resources;
    /**
     * Account and device store for this game, created in handlePostCreate before the title, the
     * web view or any task uses it.
     */
    private AccountStore sessionManager;

    public BindLoginPage(Activity activity) {
        super(activity);
    }

    /**
     * Must run after handlePostCreate has set the content view, because it looks the WebView up in
     * that layout. The client installed here drives the rest of the flow: when the localized
     * loading page finishes, device registration starts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        Intent intent = activity.getIntent();
        config = (MpayConfig) intent.getSerializableExtra("2");

        if (config != null) {
            OrientationUtils.applyScreenOrientation(activity, config.mScreenOrientation);
        }
        gameId = intent.getStringExtra("1");

        webView = (WebView) activity.findViewById(R.id.netease_mpay__login_web_page);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 滚动条覆盖在内容之上
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new BindWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The loading page's onPageFinished, with loadStage still 1, is what starts RegisterTask.
        webView.loadUrl(GlobalConfig.getLoadingPageUrl());
    }

    private void initTitle() {
        super.initActionBar(resources.getString(R.string.netease_mpay__login_bind_title));
    }

    /**
     * Back steps through web history first, and once none is left the activity finishes with
     * result code 2. History is cleared after the register page first loads, so the loading page
     * is never a back target.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.setResult(2);
            activity.finish();
        }
    }

    /**
     * The action bar home button finishes at once with result code 2, skipping web history, unlike
     * the back key.
     */
    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            activity.setResult(2);
            activity.finish();
            ret = true;
        } else {
            ret = super.handleOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Order matters here. The layout is set before initWebView looks up the WebView, and resources
     * and the store exist before initTitle and the web client use them. bindInfo is the store's
     * last account at creation time and is not read again afterwards.
     */
    @Override
    public void handlePostCreate(Bundle savedInstanceState) {
        super.handlePostCreate(savedInstanceState);

        activity.setContentView(R.layout.netease_mpay__login_web_page);
        ScreenUtil.setup(activity);

        resources = activity.getResources();
        // The store is keyed by the game id, so it is read before initWebView reads it again.
        gameId = activity.getIntent().getStringExtra("1");
        sessionManager = new AccountStore(activity, gameId);
        bindInfo = sessionManager.getLastAccount();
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

    /**
     * Loads a blank page into the web view before teardown, replacing whatever page was showing.
     */
    @Override
    public void handleDestroy() {
        if(webView != null){
            webView.loadUrl("about:blank");
        }
        super.handleDestroy();
    }

    /**
     * Always consumes the back key; goBackOrFinish decides between going back in web history and
     * finishing.
     */
    @Override
    public boolean handleBackPressed() {
        goBackOrFinish();
        return true;
    }

    /*webview*/
    private class BindWebViewClient extends WebViewClient {
        /*登录结果解析器*/
        private JsUrlCommandHandler urlParser;
        /**
         * 1 while the loading page is shown, and set to 2 just before the register page is loaded.
         * While it is 1, every finished page starts a RegisterTask.
         */
        private int loadStage;
        /**
         * Keeps the history clear in onPageFinished to a single time, on the first page finished
         * after loadStage becomes 2, so later register-page navigations keep their back history.
         */
        private boolean historyCleared;

        public BindWebViewClient() {
            urlParser = new JsUrlCommandHandler(activity);
            loadStage = 1;
            historyCleared = false;
        }

        /**
         * A null result does nothing. Success saves the new account, removes the bound one and
         * returns the ids. Code 1306 shows a non-cancelable dialog whose button removes the bound
         * account and finishes with result code 3. Any other failure is left alone and the page
         * stays open.
         */
        private void handleLoginResult(JsUrlCommandHandler.LoginResult loginResult) {
            if(null != loginResult) {
                if(loginResult.success) {
                    sessionManager.saveAccount(loginResult.id, loginResult.displayUsername, loginResult.token,
                            loginResult.loginType, loginResult.bindUserId, loginResult.clientUsername, null, true, true);
                    // The bound account, as read at creation, is removed only after the new
                    // account has been saved.
                    sessionManager.removeAccount(bindInfo.accountName, bindInfo.userId, bindInfo.status, bindInfo.token);

                    // When the SD card store is enabled, the game id and the bound account's udid
                    // are also written there.
                    if(SdcardAccountStore.isEnabled(activity)) {
                        SdcardAccountStore sdcardStore = new SdcardAccountStore(activity);
                        SdcardAccountStore.AccountInfo info = new SdcardAccountStore.AccountInfo();
                        info.gameId = gameId;
                        info.udid = bindInfo.udid;
                        sdcardStore.saveAccount(info);
                    }

                    LoginDelegate.showWelcomeToast(activity, gameId, loginResult.displayUsername, loginResult.loginType);
                    // Device record saved by RegisterTask; its deviceId is returned under key "0".
                    DeviceRecord deviceSession = sessionManager.loadDevice();

                    // Result extras: "0" device id, "1" new account id, "2" token, "3" bind user
                    // id, "9" client username and "5" login type. "4" holds the previously bound
                    // account's user id.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("0", deviceSession.deviceId);
                    bundle.putString("1", loginResult.id);
                    bundle.putString("2", loginResult.token);
                    bundle.putString("3", loginResult.bindUserId);
                    bundle.putString("4", bindInfo.userId);
                    bundle.putString("9", loginResult.clientUsername);
                    bundle.putInt("5", loginResult.loginType);
                    intent.putExtras(bundle);

                    // Result code 0 with extras is the only success exit. Other exits set 2 or 3
                    // without extras, or, from the register-failure dialog, finish without setting
                    // a result code.
                    activity.setResult(0, intent);
                    activity.finish();
                }else if(loginResult.code == 1306) {
                    String message = resources.getString(R.string.netease_mpay__login_bind_login_failed_login_expired);
                    String btnText = resources.getString(R.string.netease_mpay__login_login_retry);
                    dialogHelper.showNonCancelableDialog(message, btnText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sessionManager.removeAccount(bindInfo.accountName, bindInfo.userId, bindInfo.status, bindInfo.token);
                                    activity.setResult(3);
                                    activity.finish();

                                }
                            });
                }
            }
        }

        /**
         * Returns true whenever the URL parses as a login result, and the callers then stop or
         * cancel that navigation. This includes failures other than 1306, which handleLoginResult
         * ignores.
         */
        private boolean tryHandleUrl(WebView view, String url) {
            boolean ret = false;
            JsUrlCommandHandler.LoginResult loginResult = urlParser.parseOAuthResult(url);
            if(null != loginResult) {
                handleLoginResult(loginResult);
                ret = true;
            }
            return ret;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // A closing page starts no new task and clears nothing.
            if(activity.isFinishing()) {
                return;
            }

            // The first finish at stage 2 wipes history, so back from the register page cannot
            // return to the loading page.
            if (loadStage == 2 && !historyCleared) {
                view.clearHistory();
                historyCleared = true;
            }

            // Any page finished at stage 1 starts registration. loadStage becomes 2 before the
            // register URL loads, so the register page's own finish starts no second task.
            if (loadStage != 2) {
                new RegisterTask().execute();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(activity.isFinishing()) {
                return;
            }

            // Catches result URLs that reach a page start without passing through
            // shouldOverrideUrlLoading, such as loads begun by loadUrl. Once the URL is handled,
            // the load is stopped.
            if(tryHandleUrl(view, url)) {
                view.stopLoading();
                return;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(activity.isFinishing()) {
                return;
            }

            // Error display is handed to WebErrorHandler with the failing view, code, description
            // and URL.
            WebErrorHandler.handleWebError(activity, view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 不记录查询参数，其中可能带有令牌
            String loggedUrl = url == null ? null : url.split("[?#]", 2)[0];
            DebugLog.debug("handle relocation: " + loggedUrl);
            if(activity.isFinishing()) {
                return false;
            }
            return tryHandleUrl(view, url);
        }

        /*注册*/
        private class RegisterTask extends AsyncTask<Integer, Integer, Results.Result<String>> {

            /**
             * Set by registerDevice after it saves. The doInBackground local of the same name
             * shadows it, so registerDevice sees this field as null on its first call and
             * registers with the server.
             */
            DeviceRecord session;

            /**
             * If the record has a deviceKey and a deviceId but no deviceInfo, only the client device id is
             * stored again. Otherwise the device is registered with the server and the returned
             * id, key and device id are saved. Either way the record is reloaded and its deviceId
             * returned. Server errors propagate as LoginException.
             */
            private Results.Result<String> registerDevice() throws LoginApi.LoginException {
                if(session != null && session.deviceKey != null && session.deviceId != null) {
                    if(session.deviceInfo == null) {
                        String clientDeviceId = com.netease.mpay.widget.SystemUtils.getDeviceInfo(activity);
                        sessionManager.saveDevice(session.deviceId, session.deviceKey, session.ursDeviceId, clientDeviceId);
                    }
                }else {
                    /*获取设备标识*/
                    LoginApi loginApi = new LoginApi(activity, gameId);
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    // Resolution is always given short side first. A 1920-wide, 1080-high
                    // landscape display gives 1080x1920, the same as portrait.
                    String resolution;
                    display.getMetrics(metrics);
                    /*控制宽度小于高度(竖屏)*/
                    if(metrics.widthPixels < metrics.heightPixels) {
                        resolution = metrics.widthPixels + "x" + metrics.heightPixels;
                    } else {
                        resolution = metrics.heightPixels + "x" + metrics.widthPixels;
                    }

                    PackageInfo packageInfo;
                    // Stays -1 if the package lookup fails, and registration still goes ahead with
                    // that value.
                    int clientVersionCode = -1;
                    PackageManager pm = activity.getPackageManager();
                    try {
                        packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                        clientVersionCode = packageInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }

                    String clientDeviceId = com.netease.mpay.widget.SystemUtils.getDeviceInfo(activity);
                    // The platform device id is sent digested by CryptoUtil.digest, together with
                    // model, SDK level, resolution and the client device id.
                    LoginApi.DeviceInfo deviceInfo =
                            loginApi.registerDevice(clientVersionCode, CryptoUtil.digest(DeviceInfo.getDeviceId(activity)),
                                    android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, resolution, clientDeviceId);

                    sessionManager.saveDevice(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, clientDeviceId);
                }

                // The returned id comes from the store as saveDevice wrote it, not from the
                // response object.
                session = sessionManager.loadDevice();
                return new Results.Result<String>().succeed(session.deviceId);
            }

            @Override
            protected Results.Result<String> doInBackground(Integer... params) {
                if(activity.isFinishing()) {
                    return new Results.Result<String>().failWithMessage("");
                }

                /*已注册*/
                DeviceRecord session = sessionManager.loadDevice();
                // A stored deviceKey and deviceId mean the device is already registered, so no network
                // call is made.
                if(session != null && session.deviceKey != null && session.deviceId != null) {
                    return new Results.Result<String>().succeed(session.deviceId);
                }

                /*注册*/
                try {
                    return registerDevice();
                } catch (LoginApi.LoginException e) {
                    // Exceptions of type two clear the stored device and all non-default accounts
                    // before the failure message is returned.
                    if (e.isTypeTwo()) {
                        sessionManager.clearDevice();
                        sessionManager.clearNonDefaultAccounts();
                    }
                    return new Results.Result<String>().failWithMessage(e.getErrorMessage());
                }
            }

            @Override
            protected void onPostExecute(final Results.Result<String> result) {
                if(activity.isFinishing()) {
                    return;
                }

                if (!result.success) {
                    dialogHelper.showDialog(result.message,
                            resources.getString(R.string.netease_mpay__login_login_failed_login_act_refresh),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new RegisterTask().execute();
                                }
                            },
                            resources.getString(R.string.netease_mpay__login_login_failed_login_act_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            }, false);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Parameters are the game id, the device id from the task result, and
                            // the bound account's user id and token. cv is a fixed value.
                            String url = GlobalConfig.serviceUrl + "/register";
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("game_id", gameId));
                            params.add(new BasicNameValuePair("device_id", result.data));
                            params.add(new BasicNameValuePair("bind_user_id", bindInfo.userId));
                            params.add(new BasicNameValuePair("bind_token", bindInfo.token));
                            params.add(new BasicNameValuePair("cv", "a2.10.3"));
                            // A base URL that already has a query gets '&', otherwise '?'. For
                            // example, a base ending in /register with no query becomes
                            // /register?game_id=...&device_id=....
                            if(url.contains("?")) {
                                url = url + '&' + RequestHelper.buildQueryString(params);
                            }else{
                                url = url + '?' + RequestHelper.buildQueryString(params);
                            }
                            // Set before loadUrl so the register page's onPageFinished sees stage
                            // 2 and clears history instead of starting another registration.
                            loadStage = 2;
                            webView.loadUrl(url);
                        }
                    }, 33L);
                }
            }
        }
    }
}
