/*
 * Signs a user in through Twitter and turns the outcome into a result for the calling activity.
 * start() checks the network, then either revalidates a cached account for the given token in
 * PreLoginTask or runs the Twitter authorization flow. A successful authorization builds
 * LoginParams with OAuth Echo headers and runs LoginTask, which registers the device if needed and
 * logs in or binds a guest account through LoginApi. Both tasks save accounts through AccountStore
 * and finish the activity with setResult, using code 0 for success, 10 for login errors and 5 for
 * no network. The shared fields loginInfo and sessionExpired carry state from PreLoginTask into
 * parameter building and re-login.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DeviceInfo;
import com.netease.mpay.widget.SystemUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.HashMap;
import java.util.Map;

public class TwitterLoginHelper {

    private static final String TAG = TwitterLoginHelper.class.getSimpleName();
    
    
    /**
     * Passed to AccountStore, LoginApi and the welcome toast, and saved as the game id in the SD
     * card store.
     */
    private String appId;
    /**
     * Key of the cached Twitter account looked up in PreLoginTask; a null or blank value skips the
     * cache and goes straight to authorization.
     */
    private String accessToken;
    /**
     * Filled by PreLoginTask from the cache; buildLoginParams reads its token only when
     * sessionExpired is true.
     */
    private AccountRecord loginInfo;
    private Activity activity;
    
    private boolean useOAuth = false;
    private String accountName = null;
    
    private boolean showProgress = false;
    /**
     * Set only in PreLoginTask when the cached expiry (extras key "15") has passed; it makes
     * buildLoginParams send the cached token as verifyToken and steers PreLoginTask.onPostExecute
     * to re-login.
     */
    private boolean sessionExpired = false;
    
    /**
     * Volatile so the double-checked locking in getAuthClient reads a fully constructed client.
     */
    volatile TwitterAuthClient authClient;
    
    private AlertDialogHelper.LoadingDialog progressDialog;
    
    private Callback<TwitterSession> authCallback;
    
    TwitterLoginHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Leaves useOAuth false and accountName null, so LoginTask takes the loginWithToken path.
     */
    public TwitterLoginHelper(Activity activity, String appId, String token,
                              boolean showProgress) {
        this(activity);
        this.appId = appId;
        this.showProgress = showProgress;
        this.accessToken = token;
    }

    public TwitterLoginHelper(Activity activity, String appId, String token,
                              boolean showProgress, boolean useOAuth, String accountName) {
        this(activity);
        this.appId = appId;
        this.showProgress = showProgress;
        this.accessToken = token;
        this.accountName = accountName;
        this.useOAuth = useOAuth;
    }
    
    /**
     * Builds OAuth Echo headers for the verify-credentials call from the SDK's auth config and the
     * given token, then copies the arguments into LoginParams under crossed names: secret becomes
     * sessionKey, token becomes tokenSecret, uid becomes userName and username becomes
     * accessToken. saveLoginInfo stores three of these under extras keys 14, 8 and 7, and the
     * re-login call passes them back in matching positions, so each field round-trips unchanged.
     */
    @NonNull
    private LoginParams buildLoginParams(TwitterAuthToken authToken, String token, String uid, String username, String secret) {
        TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        OAuthSigning oAuthSigning = new OAuthSigning(authConfig, authToken);

        Map<String, String> authHeaders = oAuthSigning.getOAuthEchoHeadersForVerifyCredentials();
        
        // set up login params
        LoginParams loginParams = new LoginParams();
        loginParams.sessionKey = secret;
        loginParams.tokenSecret = token;
        if (null != loginInfo && sessionExpired) {
            loginParams.verifyToken = loginInfo.token;
        }
        // 13 overrides the LoginParams default of 4; the same 13 is the account type PreLoginTask
        // searches for and the type put in the result bundle.
        loginParams.loginType = 13;
        loginParams.userName = uid;
        loginParams.accessToken = username;
        loginParams.authHeaders = authHeaders;
        return loginParams; 
    }
    
    /**
     * Shows the welcome toast, then finishes the activity with result code 0 and the login fields
     * under numeric string keys; clientId is the cached device id.
     */
    private void returnLoginResult(String clientId, LoginApi.LoginResult loginResult) {
        LoginDelegate.showWelcomeToast(activity, appId, loginResult.displayUsername, 13);
        Intent intent = new Intent();
        Bundle bd = new Bundle();

        bd.putString("0", clientId);
        bd.putString("6", loginResult.displayUsername);
        bd.putString("1", loginResult.id);
        bd.putString("2", loginResult.token);
        bd.putInt("5", 13);
        bd.putString("3", loginResult.bindUserId);
        bd.putString("9", loginResult.clientUsername);
        intent.putExtras(bd);
        activity.setResult(0, intent);
        activity.finish();
    }
    
    
    /**
     * Finishes with result code 10; key "8" is added only when isTypeTwo is true, so otherwise
     * callers find it absent rather than false.
     */
    private void returnError(String errorMessage, boolean isTypeTwo) {
        Intent intent = new Intent();
        intent.putExtra("7", errorMessage);
        if (isTypeTwo) {
            intent.putExtra("8", isTypeTwo);
        }
        activity.setResult(10, intent);
        activity.finish();
    }
    
    
    /**
     * Creates one TwitterAuthClient lazily, locking on the class monitor only while the field is
     * still null.
     */
    private TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            synchronized (TwitterLoginHelper.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }
    
    private void authorizeTwitter() {
        
        // On success the session's token, secret, numeric id as a string and user name feed
        // buildLoginParams and LoginTask runs the server login; on failure the activity finishes
        // through returnError with the SDK's message.
        authCallback = new Callback<TwitterSession>() {

            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                String token = authToken.token;
                String uid = "" + result.data.getId();
                String username = result.data.getUserName();
                String secret = authToken.secret;
                
                LoginParams loginParams = buildLoginParams(authToken, token, uid, username, secret);

                Log.d(TAG, "uid:" + uid + "\nusername:"+ username);
                
                new LoginTask(loginParams).execute();
                
            }

           @Override
            public void failure(TwitterException exception) {
                Log.d(TAG,"error:"+exception.getMessage());
                returnError(exception.getMessage(), false);
            }
        };
        // The SDK reports the outcome only after its auth screen returns, which depends on
        // handleActivityResult forwarding that result to this client.
        getAuthClient().authorize(activity, authCallback);
    }
    
    /**
     * Creates the dialog once and reuses it; show() is skipped when it is already visible, so
     * repeated calls do not stack dialogs.
     */
    private void showLoadingDialog() {
        if (progressDialog == null) {
            progressDialog = new AlertDialogHelper.LoadingDialog(activity,R.layout.netease_mpay__login_progress_dialog,R.id.netease_mpay__login_text,
                activity.getResources().getString(R.string.netease_mpay__login_login_in_progress), false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();;
        }
    }
    
    /**
     * Dismisses the dialog whenever it exists, regardless of showProgress; the activity calls this
     * on destroy.
     */
    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // getAuthClient may create the client here if authorization never started; results with
        // any other request code are ignored.
        if (requestCode == getAuthClient().getRequestCode()) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void start() {
        // Without a network the activity finishes at once with result code 5 and the error text
        // under key "7", and nothing else runs.
        if (!SystemUtils.isNetworkAvailable(activity)) {
            String errorMessage = activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read);
            Intent intent = new Intent();
            intent.putExtra("7", errorMessage);
            activity.setResult(5, intent);
            activity.finish();
            
            return;
        }
        
        if (showProgress) {
            showLoadingDialog();
        }
        
        // A missing or blank token, or an expired session, needs full Twitter authorization;
        // otherwise PreLoginTask first tries to reuse the cached account.
        if (accessToken == null || accessToken.trim().length() == 0 || sessionExpired) {
            authorizeTwitter();
        } else {
            PreLoginTask preLoginTask = new PreLoginTask();
            preLoginTask.execute();
        }
    }
    
    /**
     * Unlike dismissDialog, acts only when the helper was built with showProgress and the dialog
     * is showing.
     */
    public void dismissProgressIfShown() {
        if (showProgress && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Carries values from buildLoginParams to LoginTask and saveLoginInfo; loginType defaults to 4
     * but buildLoginParams sets 13, and verifyToken stays null unless a cached session has
     * expired.
     */
    public class LoginParams {
        public Map<String, String> authHeaders;
        public String tokenSecret;
        public int loginType = 4;
        public boolean rememberMe = true;
        
        public String sessionKey;
        public String userName;
        public String accessToken;
        
        public String verifyToken;
    }
    
    /**
     * Checks on a worker thread whether the cached Twitter account for accessToken is still valid
     * and, if so, finishes with it without a new Twitter login. Returning false sends
     * onPostExecute into re-login or authorization.
     */
    public class PreLoginTask extends AsyncTask<Void, Void, Boolean> {
        private AccountStore cache;
        private String channelId;
        private int versionCode;
        
        private DeviceRecord cachedRecord;
        
        /**
         * Runs on the main thread before doInBackground, so the store, the device record and the
         * device values are ready for the worker.
         */
        @Override
        protected void onPreExecute() {
            cache = new AccountStore(activity, appId);
            cachedRecord = cache.loadDevice();
            channelId = SystemUtils.getScreenResolution(activity);
            versionCode = SystemUtils.getVersionCode(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Type 13 matches the loginType used for Twitter accounts; a found record that lacks
            // accountName or token is treated like no cached account.
            loginInfo = cache.findAccount(accessToken, null, 13);
            
            LoginApi api = new LoginApi(activity, appId);
            
            if (loginInfo != null && loginInfo.accountName != null && loginInfo.token != null && loginInfo.accountName != null) {
                // Registers the device when no complete record is stored and reloads it so
                // cachedRecord.deviceId is set, giving up on the cached path if registration
                // fails; a record missing only deviceInfo is re-saved with fresh device info.
                if (cachedRecord == null || cachedRecord.deviceKey == null
                    || cachedRecord.deviceId == null) {
                    
                    String deviceInfo = SystemUtils.getDeviceInfo(activity);
                    try {
                        LoginApi.DeviceInfo registeredDevice = api.registerDevice(versionCode, 
                            CryptoUtil.digest(DeviceInfo.getDeviceId(activity)),
                            Build.MODEL, 
                            Build.VERSION.SDK_INT, channelId, deviceInfo);
                        cache.saveDevice(registeredDevice.id, registeredDevice.key, registeredDevice.ursDeviceId, deviceInfo);
                        cachedRecord = cache.loadDevice();
                    } catch (LoginApi.LoginException e) {
                        return false;
                    }
                    
                } else if (cachedRecord.deviceInfo == null) {
                    String deviceInfo = SystemUtils.getDeviceInfo(activity);
                    cache.saveDevice(cachedRecord.deviceId, cachedRecord.deviceKey, cachedRecord.ursDeviceId, deviceInfo);
                }
                
                // saveLoginInfo writes this as login time plus nextRefresh seconds in epoch
                // milliseconds, so with nextRefresh "3600" the cached session counts as expired
                // one hour after that login; an absent or blank value never expires.
                String expireTime = loginInfo.extras.get("15");
                if (expireTime != null && !expireTime.trim().equals("") 
                    && System.currentTimeMillis() > Long.valueOf(expireTime)) {
                    // sessionExpired is set only here, after loginInfo was found, so onPostExecute
                    // can read loginInfo.extras without a null check.
                    sessionExpired = true;
                    return false;
                }
                
                try {
                    // The server decides whether the cached account still exists; an empty
                    // returned token keeps the old one, and the account is re-saved with the
                    // returned clientUsername.
                    LoginApi.UserProfile profile = api.queryUserProfile(loginInfo.userId, cachedRecord.deviceId, loginInfo.token, loginInfo.accountName, loginInfo.status);
                    if (profile.hasUser) {
                        loginInfo.token = TextUtils.isEmpty(profile.token) ? loginInfo.token : profile.token;
                        loginInfo.clientUsername = profile.clientUsername;
                        cache.saveAccount(loginInfo.userId, loginInfo.accountName, loginInfo.token, loginInfo.status, loginInfo.bindUserId, profile.clientUsername, loginInfo.udid, true, true, loginInfo.extras);
                    } else {
                        return false;
                    }
                } catch (LoginApi.LoginException e) {
                    // A type-nine error removes the cached account from the store; any other error
                    // just falls back to authorization.
                    if (e.isTypeNine() && null != loginInfo) {
                        cache.removeAccount(loginInfo.accountName, loginInfo.userId, loginInfo.status, null);
                    }
                    return false;
                }
            } else {
                return false;
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loginResult) {
            super.onPostExecute(loginResult);
            // Success returns the cached account with the device id as client id and skips Twitter
            // authorization entirely.
            if (loginResult) {
                LoginApi.LoginResult result = new LoginApi.LoginResult();
                result.displayUsername = loginInfo.accountName;
                result.id = loginInfo.userId;
                result.loginType = loginInfo.status;
                result.token = loginInfo.token;
                result.bindUserId = loginInfo.bindUserId;
                result.clientUsername = loginInfo.clientUsername;
                returnLoginResult(cachedRecord.deviceId, result);
            } else {
                // An expired session tries to log in again with the credentials saved in extras
                // plus the SDK's active session token, which is needed to sign fresh Echo headers;
                // if any piece is blank or there is no active session, full authorization runs
                // instead.
                if (sessionExpired) {
                    //re-login
                    String userSecret = loginInfo.extras.get("8");
                    String sessionKey = loginInfo.extras.get("14");
                    String userName = loginInfo.extras.get("7");
                    String accessToken = loginInfo.accountName;
                    TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    TwitterAuthToken authToken = null;
                    
                    if (twitterSession != null) {
                        authToken = twitterSession.getAuthToken();
                    }
                    
                    if (userSecret != null && !userSecret.trim().equals("")
                        && userName != null && !userName.trim().equals("")
                        && accessToken != null && !accessToken.trim().equals("")
                        && sessionKey != null && !sessionKey.trim().equals("")
                        && authToken != null) {
                        LoginParams loginParams = buildLoginParams(authToken, userSecret, userName, accessToken, sessionKey);
                        new LoginTask(loginParams).execute();
                    } else {
                        authorizeTwitter();
                    }
                } else {
                    authorizeTwitter();
                }
            }
        }
    }
    
    /**
     * Performs the server login on a worker thread with prepared LoginParams and finishes the
     * activity with the outcome. isTypeTwo records whether the failure cleared local device and
     * account data and is sent back through returnError.
     */
    public class LoginTask extends AsyncTask<Void, Void, Results.Result<LoginApi.LoginResult>> {
        private AccountStore cache;
        private SdcardAccountStore accountStore;
        private LoginParams loginParams;
        private LoginApi api;
        private DeviceRecord cachedRecord;
        private String channelId;
        private int sdkVersion;
        
        private boolean isTypeTwo = false;
        
        public LoginTask(LoginParams loginParams) {
            this.loginParams = loginParams;
        }

        /**
         * Sends the device id, verifyToken (null unless an expired session is being renewed) and
         * the Echo headers, saving the account and its credentials on success. Type-two or
         * type-seven errors clear the stored device and non-default accounts.
         */
        private Results.Result<LoginApi.LoginResult> loginWithToken() {
            try {
                LoginApi.LoginResult loginResult = api.loginWithTwitter(cachedRecord.deviceId, loginParams.verifyToken, loginParams.authHeaders);
                saveLoginInfo(loginResult);
                
                return new Results.Result<LoginApi.LoginResult>().succeed(loginResult);
            } catch (LoginApi.LoginException e) {
                if (e.isTypeTwo() || e.isTypeSeven()) {
                    cache.clearDevice();
                    cache.clearNonDefaultAccounts();
                    isTypeTwo = true;
                }
                return new Results.Result<LoginApi.LoginResult>().failWithMessage(e.getErrorMessage());
            }
        }
        
        /**
         * Binds the Twitter identity to the local guest account (type 2) named accountName. On
         * success the guest record is removed from AccountStore and, when the SD card store is
         * enabled, an entry with the game id and the guest's udid is saved there; errors are
         * handled as in loginWithToken.
         */
        private Results.Result<LoginApi.LoginResult> loginWithSession() {
            AccountRecord guestAccount = cache.findAccount(accountName, null, 2);
            if (guestAccount == null) {
                return new Results.Result<LoginApi.LoginResult>().failWithMessage(
                        activity.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));
            }
            try {
                LoginApi.LoginResult loginResult = api.loginWithTwitterBind(cachedRecord.deviceId, guestAccount.userId, guestAccount.token, loginParams.authHeaders);
                saveLoginInfo(loginResult);
                //delete local account
                cache.removeAccount(guestAccount.accountName, guestAccount.userId, guestAccount.status, guestAccount.token);
                
                if (SdcardAccountStore.isEnabled(activity)) {
                    SdcardAccountStore.AccountInfo accountInfo = new SdcardAccountStore.AccountInfo();
                    accountInfo.gameId = appId;
                    accountInfo.udid = guestAccount.udid;
                    accountStore.saveAccount(accountInfo);
                }
                return new Results.Result<LoginApi.LoginResult>().succeed(loginResult);
            } catch (LoginApi.LoginException e) {
                if (e.isTypeTwo() || e.isTypeSeven()) {
                    cache.clearDevice();
                    cache.clearNonDefaultAccounts();
                    isTypeTwo = true;
                }
                return new Results.Result<LoginApi.LoginResult>().failWithMessage(e.getErrorMessage());
            }
        }
        
        /**
         * Turns a relative seconds value into an absolute epoch-millisecond string: "3600" at
         * currentTimeMillis T gives T + 3,600,000. Null or blank gives null, which PreLoginTask
         * treats as never expiring.
         */
        private String expiryTime(String seconds) {
            if (seconds != null && !seconds.trim().equals("")) {
                return "" + (System.currentTimeMillis() + 1000 * Long.valueOf(seconds));
            } else {
                return null;
            }
        }
        
        /**
         * Saves the account with the extras PreLoginTask reads back: keys 7, 8 and 14 feed a
         * re-login and 15 holds the expiry.
         */
        private void saveLoginInfo(LoginApi.LoginResult loginResult) {
            HashMap<String, String> keyValue = new HashMap<>();
            keyValue.put("7", loginParams.userName);
            keyValue.put("8", loginParams.tokenSecret);
            keyValue.put("14", loginParams.sessionKey);
            keyValue.put("15", expiryTime(loginResult.nextRefresh));
            
            cache.saveAccount(loginResult.id, loginResult.displayUsername, loginResult.token, 
                loginResult.loginType, loginResult.bindUserId, 
                loginResult.clientUsername, null, true, true, keyValue);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            channelId = SystemUtils.getScreenResolution(activity);
            sdkVersion = SystemUtils.getVersionCode(activity);
            cache = new AccountStore(activity, appId);
            api = new LoginApi(activity, appId);
            accountStore = new SdcardAccountStore(activity);
        }
        
        /**
         * Makes sure the device is registered first, because both login calls send
         * cachedRecord.deviceId; a registration failure fails the task with isTypeTwo left false.
         */
        protected Results.Result<LoginApi.LoginResult> runLogin(Void... params) {
            cachedRecord = cache.loadDevice();
            if (cachedRecord == null || cachedRecord.deviceKey == null
                || cachedRecord.deviceId == null) {
                
                String deviceInfo = SystemUtils.getDeviceInfo(activity);
                try {
                    LoginApi.DeviceInfo registeredDevice = api.registerDevice(sdkVersion, 
                        CryptoUtil.digest(DeviceInfo.getDeviceId(activity)),
                        Build.MODEL, 
                        Build.VERSION.SDK_INT, channelId, deviceInfo);
                    cache.saveDevice(registeredDevice.id, registeredDevice.key, registeredDevice.ursDeviceId, deviceInfo);
                    cachedRecord = cache.loadDevice();
                } catch (LoginApi.LoginException e) {
                    return new Results.Result<LoginApi.LoginResult>().failWithMessage(e.getErrorMessage());
                }
                
            } else if (cachedRecord.deviceInfo == null) {
                String deviceInfo = SystemUtils.getDeviceInfo(activity);
                cache.saveDevice(cachedRecord.deviceId, cachedRecord.deviceKey, cachedRecord.ursDeviceId, deviceInfo);
            }
            
            // useOAuth chooses binding to a guest account over a plain Twitter login.
            return useOAuth ? loginWithSession() : loginWithToken();
        }

        @Override
        protected Results.Result<LoginApi.LoginResult> doInBackground(Void... params) {
            return runLogin(params);
        }


        /**
         * Runs on the main thread after the progress dialog is dismissed; a success is dropped if
         * the activity is null or already finishing, while a failure goes through returnError.
         */
        protected void onResult(Results.Result<LoginApi.LoginResult> result) {
            super.onPostExecute(result);

            dismissProgressIfShown();
            if (result.success) {
                if (null == activity || activity.isFinishing()) {
                    return;
                }
                returnLoginResult(cachedRecord.deviceId, result.data);
            } else {
                returnError(result.message, isTypeTwo);
            }
        }

        @Override
        protected void onPostExecute(Results.Result<LoginApi.LoginResult> result) {
            onResult(result);
        }

    }
    
}
