/*
 * Signs a user in with Facebook and exchanges the Facebook identity for a server account. It
 * reports the outcome to a LoginCallback or, when none is set, to the host activity through
 * setResult and finish. login() first checks the network, then either checks a stored type 4
 * account in LoginCheckTask or opens the Facebook SDK login; a failed check also falls back to the
 * SDK login. The SDK result arrives through onActivityResult and facebookCallback, which store the
 * token in currentToken and fetch id and email from the Graph API. AccountLoginTask then registers
 * the device if needed and logs in on the server. Each successful login saves the Facebook token
 * per user in FacebookTokenStore, so restoreSession can bring it back later.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper.LoadingDialog;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.SystemUtils;

public class FacebookLogin {

    private final String permission = "email";
    /**
     * Passed with userId to AccountStore.findAccount when LoginCheckTask looks for a stored type 4
     * account; LoginActivity supplies its token extra here.
     */
    private String password;
    /**
     * A non-blank value makes login() try the stored account through LoginCheckTask first; null or
     * blank opens the Facebook dialog directly.
     */
    private String userId;
    /**
     * When null, outcomes are reported through activity.setResult and finish. When set, success,
     * network failure, profile failure and server failure go to it, while cancel and SDK errors
     * still finish the activity.
     */
    private LoginCallback listener;
    /**
     * Passed to AccountStore, LoginApi and the welcome toast, and saved as gameId in
     * SdcardAccountStore.
     */
    private String appName;
    private Activity activity;
    private CallbackManager callbackManager;
    private LoadingDialog loadingDialog;
    /**
     * When false, login() shows no loading dialog and dismissProgress leaves any dialog alone.
     */
    private boolean showProgress = false;
    private boolean shouldRegister = false;
    /**
     * Makes AccountLoginTask call loginWithExtra, which binds to the type 2 account named by
     * extraValue, instead of a plain Facebook login.
     */
    private boolean hasExtraArgs = false;
    private String extraValue = null;
    /**
     * Token from the latest successful Facebook login. fetchUserInfo's callback and
     * AccountLoginTask read it, so it has to be set before fetchUserInfo runs.
     */
    private AccessToken currentToken;
    /**
     * Receives the SDK login outcome, which callbackManager delivers from onActivityResult. A
     * cancel finishes with result code 1; an SDK error finishes with code 5 and the message under
     * key 7.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        private final String tag = FacebookCallback.class.getSimpleName();

        protected void handleLoginResult(LoginResult loginResult) {
            Log.d(tag, "onSuccess:" + loginResult.getAccessToken().getApplicationId());
            Profile.fetchProfileForCurrentAccessToken();
            // Assigned before the Graph request is issued, because its async callback reads
            // currentToken to fill UserInfo.token.
            currentToken = loginResult.getAccessToken();
            fetchUserInfo(loginResult.getAccessToken());
            AccessToken.setCurrentAccessToken(currentToken);
        }

        public void onCancel() {
            Log.d(tag, "onCancel");
            AccessToken.setCurrentAccessToken(null);
            activity.setResult(1);
            activity.finish();
        }

        public void onError(FacebookException exception) {
            Log.d(tag, "onError:" + exception.getMessage());
            AccessToken.setCurrentAccessToken(null);
            Intent intent = new Intent();
            intent.putExtra("7", exception.getMessage());
            activity.setResult(5, intent);
            activity.finish();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
        }
    };

    public FacebookLogin(Activity activity, String appName, String userId, String password, boolean showProgress) {
        this.activity = activity;
        this.appName = appName;
        this.showProgress = showProgress;
        this.userId = userId;
        this.password = password;
        // FacebookTokenStore reads its preferences through the SDK's application context, so the
        // SDK must be initialised before any token is saved or loaded.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
    }

    /**
     * descLabel becomes extraValue, the account name that loginWithExtra looks up as type 2.
     */
    public FacebookLogin(Activity activity, String appName, String userId, String password, boolean showProgress, boolean hasExtraArgs, String descLabel, String desc) {
        this(activity, appName, userId, password, showProgress);
        this.hasExtraArgs = hasExtraArgs;
        extraValue = descLabel;
    }

    private void fetchUserInfo(AccessToken token) {
        // Asks the Graph API for the token owner's profile. The callback turns the reply into a
        // UserInfo and starts AccountLoginTask.
        GraphRequest request = GraphRequest.newMeRequest(
                token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object != null) {
                            String userId = object.optString("id");
                            String name = object.optString("name");
                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = userId;
                            userInfo.token = currentToken.getToken();
                            userInfo.email = object.optString("email");
                            new AccountLoginTask(userInfo).execute();
                        } else {
                            // A null object means no profile came back. Without a listener the
                            // activity finishes with code 6, which differs from the code 5 used
                            // for the other failures.
                            String invalid_fb_token = activity.getResources().getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist);
                            if (listener != null) {
                                listener.onLoginFailed(invalid_fb_token);
                            } else {
                                dismissProgress();
                                Intent intent = new Intent();
                                intent.putExtra("7", invalid_fb_token);
                                activity.setResult(6, intent);
                                activity.finish();
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Reports only while the activity is still alive. Without a listener it shows the welcome
     * toast and returns code 0 with the account under numeric keys: for example key 1 holds the
     * server id, key 2 the session token and key 5 the login type 4.
     */
    private void onLoginSuccess(LoginApi.LoginResult loginResult, DeviceRecord loginInfo) {
        dismissProgress();
        if (activity != null && !activity.isFinishing()) {
            if (listener == null) {
                LoginDelegate.showWelcomeToast(activity, appName, loginResult.displayUsername, 4);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("0", loginInfo.deviceId);
                bundle.putString("6", loginResult.displayUsername);
                bundle.putString("1", loginResult.id);
                bundle.putString("2", loginResult.token);
                bundle.putInt("5", 4);
                bundle.putString("3", loginResult.bindUserId);
                bundle.putString("9", loginResult.clientUsername);
                intent.putExtras(bundle);
                activity.setResult(0, intent);
                activity.finish();
            } else {
                listener.onLoginSuccess(loginResult);
            }
        }
    }

    /**
     * Reads the Facebook user id that saveLoginResult stored under extra 7 and makes that user's
     * saved token current. When nothing was saved, loadToken returns null and the current token is
     * cleared.
     */
    public static void restoreSession(AccountRecord accountRecord) {
        AccessToken.setCurrentAccessToken(new FacebookTokenStore(accountRecord.extras.get("7")).loadToken());
    }

    /**
     * Extra 8 is added only when tokenExpired is true, which happens only after a server error of
     * type two or seven wiped the stored device.
     */
    private void onLoginFailed(boolean tokenExpired, String message) {
        if (listener == null) {
            Intent intent = new Intent();
            intent.putExtra("7", message);
            if (tokenExpired) {
                intent.putExtra("8", tokenExpired);
            }
            activity.setResult(5, intent);
            activity.finish();
        } else {
            listener.onLoginFailed(message);
        }
    }

    /**
     * Builds a new CallbackManager each time. onActivityResult forwards to it, so a result can
     * only be delivered once this method has run.
     */
    private void startFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        // NATIVE_WITH_FALLBACK uses the installed Facebook app when present and otherwise a web
        // dialog.
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.registerCallback(callbackManager, facebookCallback);
        List<String> permissions = Arrays.asList("public_profile", "email");
        loginManager.logInWithReadPermissions(activity, permissions);
    }

    /**
     * The dialog is built once and reused, and show is skipped while it is visible, so repeated
     * calls display it only once.
     */
    private void showProgress() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity,
                    R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text,
                    activity.getResources().getString(R.string.netease_mpay__login_login_in_progress),
                    false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Without a network connection, login fails at once through the listener or result code 5.
     * Otherwise a non-blank userId goes through LoginCheckTask, and only an empty one opens the
     * Facebook dialog directly.
     */
    public void login() {
        if (!SystemUtils.isNetworkAvailable(activity)) {
            String message = activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read);
            if (listener != null) {
                listener.onLoginFailed(message);
            } else {
                Intent intent = new Intent();
                intent.putExtra("7", message);
                activity.setResult(5, intent);
                activity.finish();
            }
        } else {
            if (showProgress) {
                showProgress();
            }
            if (userId != null && userId.trim().length() > 0) {
                shouldRegister = false;
                new LoginCheckTask().execute();
            } else {
                // True only when no type 4 account is stored yet; one stored account already gives
                // false.
                shouldRegister = new AccountStore(activity, appName).listAccountsByType(4).size() > 0 ? false : true;
                startFacebookLogin();
            }
        }
    }

    /**
     * Forwards the result to the CallbackManager created in startFacebookLogin, which then calls
     * facebookCallback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        DebugLog.debug("resultcode:" + resultCode);
    }

    public void dismissProgress() {
        // The showProgress check means a dialog is dismissed only when this instance was allowed
        // to show it.
        if (showProgress && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // Keeps a Facebook access token per user, parcelled and Base64-encoded in shared preferences
    private static class FacebookTokenStore {
        private final String tokenKey;

        private final String userId;

        public FacebookTokenStore(String userId) {
            // For user id 123 the key is facebookToken123; a null id formats as facebookTokennull.
            tokenKey = String.format("facebookToken%s", userId);
            this.userId = userId;
        }

        /**
         * Reverses encodeToken: it Base64-decodes the string, unmarshalls the bytes into a Parcel
         * and reads the AccessToken back.
         */
        private static AccessToken decodeToken(String encoded) {
            byte[] encodedData = Base64.decode(encoded, 0);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(encodedData, 0, encodedData.length);
            // unmarshall leaves the position at the end of the data, so without this rewind
            // readValue would find nothing to read.
            parcel.setDataPosition(0);
            AccessToken token = (AccessToken) parcel.readValue(AccessToken.class.getClassLoader());
            parcel.recycle();
            return token;
        }

        private static SharedPreferences preferences() {
            // Uses the SDK's application context, so the SDK must already be initialised, which
            // the FacebookLogin constructor does.
            return FacebookSdk.getApplicationContext().getSharedPreferences("accessTokens", Context.MODE_PRIVATE);
        }

        private static String encodeToken(AccessToken token) {
            Parcel parcel = Parcel.obtain();
            // writeValue records the value's type ahead of its data, which lets readValue rebuild
            // an AccessToken.
            parcel.writeValue(token);
            byte[] marshalling = parcel.marshall();
            parcel.recycle();
            return Base64.encodeToString(marshalling, 0);
        }

        /**
         * Returns null when no token was saved for this user.
         */
        public AccessToken loadToken() {
            SharedPreferences preferences = preferences();
            String tokenString = preferences.getString(tokenKey, null);
            if (tokenString != null) {
                return decodeToken(tokenString);
            }
            return null;
        }

        public void saveToken(AccessToken token) {
            SharedPreferences.Editor editor = preferences().edit();
            String encoded = encodeToken(token);
            editor.putString(tokenKey, encoded);
            // apply writes to disk asynchronously, so this returns before the save has finished.
            editor.apply();
        }
    }

    /**
     * Runs after the Graph reply. In the background it makes sure a registered device record
     * exists, logs in on the server with the Facebook token and saves the account, then reports
     * the result on the UI thread.
     */
    public class AccountLoginTask extends AsyncTask<Void, Void, Results.Result<LoginApi.LoginResult>> {

        private DeviceRecord loginInfo;
        private AccountStore store;
        private SdcardAccountStore recorder;
        private LoginApi apiClient;
        private String deviceId;
        private int loginType;
        /**
         * Set when the server reports an error of type two or seven; onLoginFailed then adds extra
         * 8.
         */
        private boolean tokenExpired = false;
        private UserInfo userInfo;

        public AccountLoginTask(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        /**
         * Binds the Facebook identity to the type 2 account stored under extraValue. On success
         * that record is removed and its udid is copied into SdcardAccountStore when that store is
         * enabled.
         */
        private Results.Result<LoginApi.LoginResult> loginWithExtra() {
            Results.Result<LoginApi.LoginResult> result = null;
            AccountRecord accountRecord = store.findAccount(extraValue, null, 2);
            try {
                LoginApi.LoginResult loginResult = apiClient.loginWithFacebookBind(
                        loginInfo.deviceId,
                        userInfo.userId,
                        currentToken.getToken(),
                        accountRecord.userId,
                        accountRecord.token
                );
                // The new account is saved first; the type 2 record it was bound from is removed
                // after that.
                saveLoginResult(loginResult);
                store.removeAccount(accountRecord.accountName, accountRecord.userId, accountRecord.status, accountRecord.token);
                if (SdcardAccountStore.isEnabled(activity)) {
                    SdcardAccountStore.AccountInfo info = new SdcardAccountStore.AccountInfo();
                    info.gameId = appName;
                    info.udid = accountRecord.udid;
                    recorder.saveAccount(info);
                }
                result = new Results.Result<LoginApi.LoginResult>().succeed(loginResult);
            } catch (LoginApi.LoginException e) {
                // Errors of type two or seven wipe the stored device and the non-default accounts
                // and mark the token as expired. Other errors only return the message.
                if (e.isTypeTwo() || e.isTypeSeven()) {
                    store.clearDevice();
                    store.clearNonDefaultAccounts();
                    tokenExpired = true;
                }
                result = new Results.Result<LoginApi.LoginResult>().failWithMessage(
                        e.getErrorMessage()
                );
            }
            return result;
        }

        /**
         * Logs in with the device id, the Facebook token and the Facebook user id, and saves the
         * account and token on success.
         */
        private Results.Result<LoginApi.LoginResult> loginWithFacebookToken() {
            Results.Result<LoginApi.LoginResult> result = null;
            try {
                LoginApi.LoginResult loginResult = apiClient.loginWithFacebook(
                        loginInfo.deviceId,
                        currentToken.getToken(),
                        userInfo.userId
                );
                saveLoginResult(loginResult);
                result = new Results.Result<LoginApi.LoginResult>().succeed(loginResult);
            } catch (LoginApi.LoginException e) {
                if (e.isTypeTwo() || e.isTypeSeven()) {
                    store.clearDevice();
                    store.clearNonDefaultAccounts();
                    tokenExpired = true;
                }
                result = new Results.Result<LoginApi.LoginResult>().failWithMessage(
                        e.getErrorMessage()
                );
            }
            return result;
        }

        @Override
        protected Results.Result<LoginApi.LoginResult> doInBackground(Void... params) {
            Results.Result<LoginApi.LoginResult> result = null;
            loginInfo = store.loadDevice();
            // A device record needs both deviceKey and deviceId, otherwise the device is registered
            // again and the record reloaded. A record that lacks only deviceInfo is saved again with
            // fresh device info.
            if (loginInfo == null || loginInfo.deviceKey == null || loginInfo.deviceId == null) {
                String deviceInfo = SystemUtils.getDeviceInfo(activity);
                try {
                    LoginApi.DeviceInfo info = apiClient.registerDevice(
                            loginType,
                            CryptoUtil.digest(com.netease.mpay.widget.DeviceInfo.getDeviceId(
                                    activity)),
                            Build.MODEL,
                            Build.VERSION.SDK_INT,
                            deviceId,
                            deviceInfo
                    );
                    store.saveDevice(info.id, info.key, info.ursDeviceId, deviceInfo);
                    // Reloaded so that loginInfo holds what saveDevice wrote, including the new
                    // deviceId used by the login calls.
                    loginInfo = store.loadDevice();
                } catch (LoginApi.LoginException e) {
                    // A failed registration ends the task here with tokenExpired still false, so
                    // no extra 8 is sent.
                    return new Results.Result<LoginApi.LoginResult>().failWithMessage(
                            e.getErrorMessage()
                    );
                }
            } else if (loginInfo.deviceInfo == null) {
                String deviceInfo = SystemUtils.getDeviceInfo(activity);
                store.saveDevice(
                        loginInfo.deviceId, loginInfo.deviceKey, loginInfo.ursDeviceId, deviceInfo);
            }
            result = hasExtraArgs ? loginWithExtra() : loginWithFacebookToken();
            return result;
        }

        /**
         * Saves the Facebook token under the Facebook user id, then saves the server account with
         * these extras: 7 is the Facebook user id that restoreSession reads, 8 the token and 11
         * the email.
         */
        private void saveLoginResult(LoginApi.LoginResult loginResult) {
            new FacebookTokenStore(userInfo.userId).saveToken(currentToken);
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("7", userInfo.userId);
            extras.put("8", currentToken.getToken());
            extras.put("11", userInfo.email);
            store.saveAccount(loginResult.id, loginResult.displayUsername, loginResult.token,
                    loginResult.loginType, loginResult.bindUserId, loginResult.clientUsername, null,
                    true, true, extras);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. It creates the store, the API client
            // and the SD card store used in the background; the getScreenResolution and
            // getVersionCode values go to registerDevice as deviceId and loginType.
            deviceId = SystemUtils.getScreenResolution(activity);
            loginType = SystemUtils.getVersionCode(activity);
            store = new AccountStore(activity, appName);
            apiClient = new LoginApi(activity, appName);
            recorder = new SdcardAccountStore(activity);
        }

        @Override
        protected void onPostExecute(Results.Result<LoginApi.LoginResult> result) {
            super.onPostExecute(result);
            // Dismissed before dispatch, so the dialog is gone whichever branch runs.
            dismissProgress();
            if (result.success) {
                onLoginSuccess(result.data, loginInfo);
            } else {
                onLoginFailed(tokenExpired, result.message);
            }
        }

    }

    /**
     * Checks the stored type 4 account for userId and password with the server. A true result
     * reuses the saved record without a Facebook dialog; false logs out of Facebook and starts a
     * new login.
     */
    public class LoginCheckTask extends AsyncTask<Void, Void, Boolean> {

        private String clientId;
        private AccountStore store;
        private AccountRecord session;
        private DeviceRecord loginInfo;
        private int loginType;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false when there is no record, when the record lacks a name or token, when
            // device registration fails, when the user is unknown or when the server returns an
            // error.
            Boolean result = false;
            session = store.findAccount(userId, password, 4);
            LoginApi apiClient = new LoginApi(activity, appName);
            if (session != null) {
                if (session.accountName == null || session.token == null || session.accountName == null) {
                    result |= false;
                } else {
                    if (loginInfo == null || loginInfo.deviceKey == null || loginInfo.deviceId == null) {
                        String deviceInfo = SystemUtils.getDeviceInfo(activity);
                        try {
                            LoginApi.DeviceInfo info = apiClient.registerDevice(
                                    loginType,
                                    CryptoUtil.digest(
                                            com.netease.mpay.widget.DeviceInfo.getDeviceId(activity)),
                                    Build.MODEL,
                                    Build.VERSION.SDK_INT,
                                    clientId,
                                    deviceInfo);
                            store.saveDevice(info.id, info.key, info.ursDeviceId, deviceInfo);
                            loginInfo = store.loadDevice();
                            
                        } catch (LoginApi.LoginException e) {
                            return false;
                        }
                    } else if (loginInfo.deviceInfo == null) {
                        String deviceInfo = SystemUtils.getDeviceInfo(activity);
                        store.saveDevice(
                                loginInfo.deviceId,
                                loginInfo.deviceKey,
                                loginInfo.ursDeviceId,
                                deviceInfo);
                    }
                    
                    try {
                        LoginApi.UserProfile up = apiClient.queryUserProfile(
                                session.userId,
                                loginInfo.deviceId,
                                session.token,
                                session.accountName,
                                session.status);
                        // A profile without a user counts as a failed check and leads to a new
                        // Facebook login.
                        if (!up.hasUser) {
                            return false;
                        }
            
                        // Brings back the Facebook token saved for this account before the record
                        // is written again.
                        FacebookLogin.restoreSession(session);
                
                        result = true;
                        // A non-empty token from the profile replaces session.token, and that
                        // value is handed on as result.token.
                        session.token = TextUtils.isEmpty(up.token) ? session.token : up.token;
                        session.clientUsername = up.clientUsername;
                        store.saveAccount(
                                session.userId,
                                session.accountName,
                                session.token,
                                session.status,
                                session.bindUserId,
                                up.clientUsername,
                                session.udid,
                                true,
                                true,
                                session.extras);
                    } catch (LoginApi.LoginException e) {
                        // An error of type nine deletes the stored account, so later checks no
                        // longer find it.
                        if (e.isTypeNine()) {
                            if (session != null) {
                                store.removeAccount(session.accountName, session.userId, session.status, null);
                            }
                        }
                        result = false;
                    }
                }
                
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            store = new AccountStore(activity, appName);
            // Loaded on the UI thread; doInBackground registers a device when this record lacks a
            // key or an id.
            loginInfo = store.loadDevice();
            clientId = SystemUtils.getScreenResolution(activity);
            loginType = SystemUtils.getVersionCode(activity);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                // Rebuilds a LoginResult from the stored record, for example userId becomes id and
                // accountName becomes displayUsername.
                LoginApi.LoginResult result = new LoginApi.LoginResult();
                result.bindUserId = session.bindUserId;
                result.token = session.token;
                result.id = session.userId;
                result.loginType = session.status;
                result.displayUsername = session.accountName;
                result.deviceId = loginInfo.deviceId;
                result.clientUsername = session.clientUsername;
                onLoginSuccess(result, loginInfo);
            } else {
                // Logs out of any current Facebook session, so the new login starts without it.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                startFacebookLogin();
            }
        }
    }

    /**
     * Facebook identity handed from fetchUserInfo to AccountLoginTask; fetchUserInfo fills only
     * userId, token and email.
     */
    public class UserInfo {

        public int loginType = 4;
        public String userId;
        public String token;
        public String email;
        public boolean autoLogin = true;
    }
}
