/*
 * Drives a Google Play Games sign-in and turns it into a platform login. startLogin checks the
 * network and connects a GoogleApiClient. onConnected, or onActivityResult after a resolution with
 * request code 9000, starts a GoogleLoginTask. That task fetches a server auth code off the main
 * thread, loads or registers the device record, and logs in either with the Google token alone or
 * by binding it to a stored account. Results go to a GoogleLoginCallback, or into the activity's
 * result Intent before it finishes when no callback is set. The taskStarted and resolutionPending
 * flags keep a second task or a second resolution from starting while one is under way.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import com.netease.mpay.SdcardAccountStore.AccountInfo;
import com.netease.mpay.LoginApi.LoginException;
import com.netease.mpay.LoginApi.LoginResult;
import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DeviceInfo;
import com.netease.mpay.widget.SystemUtils;

import java.util.HashMap;

public class GoogleLoginHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * True from the moment a resolution intent is launched until onActivityResult runs; while set,
     * onConnectionFailed takes the non-resolvable path instead of launching another resolution.
     */
    private boolean resolutionPending;
    // 2 at start, set to 1 once a login task has delivered its result
    private static int googleLoginState = 2;

    /**
     * The Games API and its scopes are added only when the game's config enables Play Games login;
     * otherwise the client carries just the two listeners.
     */
    public static GoogleApiClient buildApiClient(Activity activity, String gameId, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        GoogleApiClient.Builder gBuilder =
                new GoogleApiClient.Builder(activity)
                        .addConnectionCallbacks(connectionCallbacks)
                        .addOnConnectionFailedListener(connectionFailedListener);

        if (MpayConfigStore.getInstance().getConfig(gameId).mGooglePlayGamesLogin) {
            gBuilder.addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addScope(new Scope("profile"));
        }

        return gBuilder.build();
    }

    /**
     * Delegates to the shorter constructor first, so the API client already exists before the
     * account and server-auth flag are assigned.
     */
    public GoogleLoginHandler(Activity activity, String gameId, String account, boolean useServerAuth, boolean forSwitch) {
        this(activity, gameId, forSwitch);
        currAccount = account;
        this.useServerAuth = useServerAuth;
    }

    public GoogleLoginHandler(Activity activity, String gameId, boolean forSwitch) {
        this.activity = activity;
        this.gameId = gameId;
        this.forSwitch = forSwitch;
        taskStarted = false;

        // The one client built here is reused for every connect, disconnect and sign-out in this
        // class.
        initApiClient();
    }

    private String gameId;
    private Activity activity;
    private boolean forSwitch;
    private GoogleLoginCallback callback;
    private String currAccount;
    private boolean taskStarted;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Chooses the path in doInBackground: bind to the stored account when true, plain Google-token
     * login when false.
     */
    private boolean useServerAuth = false;

    /**
     * onPreExecute prepares the stores and the API on the main thread, doInBackground makes the
     * blocking calls, and onPostExecute reports back on the main thread.
     */
    private class GoogleLoginTask extends AsyncTask<Void, Void, Results.Result<LoginResult>> {
        private AccountStore loginStore;
        private SdcardAccountStore historyStore;
        private DeviceRecord device;
        private LoginApi loginApi;
        private int clientVersion;
        private String resolution;
        /**
         * Set when the server answers with error type two or seven; onPostExecute then adds true
         * under extra "8" to the failure result.
         */
        private boolean expired = false;

        private void saveLoginInfo(LoginResult r) {
            HashMap<String, String> states = new HashMap<>();
            // State "13" records whether Play Games login was enabled in config when the account
            // was saved, as "1" or "0".
            states.put("13",
                    MpayConfigStore.getInstance().getConfig(gameId).mGooglePlayGamesLogin ?
                            "1" :
                            "0");
            loginStore.saveAccount(r.id, r.displayUsername,
                    r.token, r.loginType, r.bindUserId, r.clientUsername, null, true, true, states);
        }

        /**
         * On error type two or seven, the stored device and non-default accounts are wiped and
         * expired is set. On type four, the player is signed out of Games and a token-expired
         * message is returned. Any other type returns the server's own message.
         */
        private Results.Result<LoginResult> loginWithGoogleToken(String loginAccount, String serverSideToken) {
            try {
                LoginResult r = loginApi.loginWithGoogle(device.deviceId, loginAccount, serverSideToken);
                saveLoginInfo(r);
                return new Results.Result<LoginResult>().succeed(r);
            } catch (LoginException e) {
                if (e.isTypeTwo() || e.isTypeSeven()) {
                    loginStore.clearDevice();
                    loginStore.clearNonDefaultAccounts();
                    expired = true;
                } else if (e.isTypeFour()) {
                    String errMsg = activity.getResources().getString(R.string.netease_mpay__login_login_failed_google_token_expired);
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        Games.signOut(mGoogleApiClient);
                    }
                    return new Results.Result<LoginResult>().failWithMessage(errMsg);
                }

                return new Results.Result<LoginResult>().failWithMessage(e.getErrorMessage());
            }
        }

        private Results.Result<LoginResult> loginWithCredentials(String loginAccount, String serverSideToken) {
            // Looks up the stored account for currAccount with type 2; its userId and token are
            // sent with the auth code in the bind call below.
            AccountRecord r = loginStore.findAccount(currAccount, null, 2);

            try {
                LoginResult result = loginApi.loginWithGoogleBind(device.deviceId,
                        loginAccount, serverSideToken, r.userId, r.token);

                saveLoginInfo(result);
                // After a successful bind the old account leaves the local store; if the sdcard
                // history is enabled, its udid is kept there under this game id.
                loginStore.removeAccount(r.accountName, r.userId, r.status, r.token);
                if (SdcardAccountStore.isEnabled(activity)) {
                    AccountInfo c = new AccountInfo();
                    c.gameId = gameId;
                    c.udid = r.udid;
                    historyStore.saveAccount(c);
                }

                return new Results.Result<LoginResult>().succeed(result);
            } catch (LoginException e) {
                if (e.isTypeTwo() || e.isTypeSeven()) {
                    loginStore.clearDevice();
                    loginStore.clearNonDefaultAccounts();
                    expired = true;
                } else if (e.isTypeFour() || e.isTypeEight()) {
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        Games.signOut(mGoogleApiClient);
                    }
                    return new Results.Result<LoginResult>().failWithMessage(e.getErrorMessage());
                }

                return new Results.Result<LoginResult>().failWithMessage(e.getErrorMessage());
            }
        }

        /**
         * await() blocks, so this must run off the main thread.
         */
        protected Results.Result<LoginResult> doInBackground(Void... args) {
            // The auth code is requested for the client id that CryptoUtil.getMetaData returns for
            // the given key.
            Games.GetServerAuthCodeResult result = Games.getGamesServerAuthCode(mGoogleApiClient,
                    CryptoUtil.getMetaData(activity, "com.netease.mpay.int.WEB_CLIENT_ID")).await();
            String serverSideToken = null;
            if (result != null) {
                serverSideToken = result.getCode();
            }
            // A null result or an empty code ends the task with a generic login-failed message
            // before any device or account work is done.
            if (TextUtils.isEmpty(serverSideToken)) {
                return new Results.Result<LoginResult>().failWithMessage(activity.getString(R.string.netease_mpay__login_oauth_weibo_login_failed));
            }
            // The current player's Games display name is sent to the server as the login account.
            String loginAccount = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
            device = loginStore.loadDevice();
            // A stored device is reused only when both deviceKey and deviceId are present. Otherwise a
            // new device is registered and saved before login.
            if (device != null && device.deviceKey != null && device.deviceId != null) {
                // stored device has no deviceInfo yet: save one
                if (device.deviceInfo == null) {
                    String deviceInfo = SystemUtils.getDeviceInfo(activity);
                    loginStore.saveDevice(device.deviceId, device.deviceKey, device.ursDeviceId, deviceInfo);
                    // The in-memory record is updated too, so it matches what was just saved.
                    device.deviceInfo = deviceInfo;
                }
            } else {
                // A new device is registered with a digest of the hardware id, the model, the SDK
                // level, the screen resolution and the device info string; a registration error
                // ends the task with the server's message.
                device = new DeviceRecord();
                String deviceNonce = SystemUtils.getDeviceInfo(activity);
                try {
                    LoginApi.DeviceInfo info = loginApi.registerDevice(clientVersion, CryptoUtil.digest(DeviceInfo.getDeviceId(activity)),
                            android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, resolution, deviceNonce);
                    loginStore.saveDevice(info.id, info.key, info.ursDeviceId, deviceNonce);
                    device.deviceId = info.id;
                    device.deviceKey = info.key;
                    device.ursDeviceId = info.ursDeviceId;
                } catch (LoginException e) {
                    return new Results.Result<LoginResult>().failWithMessage(e.getErrorMessage());
                }
            }

            if (useServerAuth) {
                return loginWithCredentials(loginAccount, serverSideToken);
            } else {
                return loginWithGoogleToken(loginAccount, serverSideToken);
            }
        }

        protected void onPostExecute(Results.Result<LoginResult> result) {
            super.onPostExecute(result);

            // A null result is ignored, leaving the activity open and googleLoginState unchanged.
            if (result != null) {
                googleLoginState = 1;
                if (!result.success) {
                    if (callback == null) {
                        Intent data = new Intent();
                        data.putExtra("7", result.message);
                        if (expired) {
                            data.putExtra("8", expired);
                        }
                        // Without a callback, failure ends the activity with result code 7, the
                        // message under "7" and, for an expired device, true under "8".
                        activity.setResult(7, data);
                        activity.finish();
                    } else {
                        mGoogleApiClient.disconnect();
                        callback.onFailure(result.message, true);
                    }

                    return;
                }

                onLoginSuccess(result.data, device);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread as the task is queued, so onConnected and onActivityResult
            // cannot start a second task.
            taskStarted = true;

            resolution = SystemUtils.getScreenResolution(activity);
            clientVersion = SystemUtils.getVersionCode(activity);
            loginStore = new AccountStore(activity, gameId);
            loginApi = new LoginApi(activity, gameId);

            historyStore = new SdcardAccountStore(activity);
        }
    }

    /**
     * Shared failure exit for connection errors. With no callback, the result code and message go
     * to the activity. Otherwise the client is disconnected and the failure is reported as
     * retriable.
     */
    private void finishLogin(int result, String message) {
        if (callback == null) {
            Intent data = new Intent();
            data.putExtra("7", message);
            activity.setResult(result, data);
            activity.finish();
        } else {
            mGoogleApiClient.disconnect();
            callback.onFailure(message, true);
        }
    }

    /**
     * With no callback, a welcome toast is shown and the activity finishes with result code 0. Its
     * extras carry the device id, user fields under numbered keys and login type 5. With a
     * callback, the client is disconnected and the callback gets the result.
     */
    private void onLoginSuccess(LoginResult result, DeviceRecord device) {
        if (callback == null) {
            LoginDelegate.showWelcomeToast(activity, gameId, result.displayUsername, 5);
            final Intent data = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putString("0", device.deviceId);
            bundle.putString("6", result.displayUsername);
            bundle.putString("1", result.id);
            bundle.putString("2", result.token);
            bundle.putInt("5", 5);
            bundle.putString("3", result.bindUserId);
            bundle.putString("9", result.clientUsername);
            data.putExtras(bundle);
            activity.setResult(0, data);
            activity.finish();
        } else {
            mGoogleApiClient.disconnect();
            callback.onLoginSuccess(result);
        }
    }

    private void initApiClient() {
        mGoogleApiClient = buildApiClient(activity, gameId, this, this);
    }

    public void startLogin() {
        // Without network the flow ends at once with result code 7, or a retriable callback
        // failure, and the client is never connected.
        if (!SystemUtils.isNetworkAvailable(activity)) {
            String errMsg = activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read);
            if (callback != null) {
                callback.onFailure(errMsg, true);
            } else {
                Intent data = new Intent();
                data.putExtra("7", errMsg);
                activity.setResult(7, data);
                activity.finish();
            }
            return;
        }
        mGoogleApiClient.connect();
    }

    public void onActivityResult(int requestCode, int responseCode, final Intent data) {
        DebugLog.debug("request code" + requestCode);
        // Cleared on every result, so a later connection failure may launch a new resolution.
        resolutionPending = false;

        // After a successful resolution the client is reconnected. If it is already connected, the
        // task starts here instead, because no new connect is issued that would reach onConnected.
        if (requestCode == 9000 && responseCode == Activity.RESULT_OK) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            } else if (!taskStarted) {
                new GoogleLoginTask().execute();
            }
        } else if (responseCode != Activity.RESULT_OK) {
            finishLogin(7, activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read));
        }
    }

    public void onStart() {
        // Connect is skipped while already connected or connecting, so a restart does not issue a
        // second connect.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (!mGoogleApiClient.isConnected() || googleLoginState != 0) {
            // For an account switch, the current Games player is signed out once and the client
            // reconnected. forSwitch is cleared first, so the next onConnected starts the task
            // instead of signing out again.
            if (forSwitch) {
                Games.signOut(mGoogleApiClient);
                forSwitch = false;

                mGoogleApiClient.disconnect();
                mGoogleApiClient.connect();
            } else if (!taskStarted) {
                new GoogleLoginTask().execute();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        int code = connectionResult.getErrorCode();

        // A resolvable error is resolved only when no callback is set. The resolution UI starts
        // with request code 9000, and its outcome arrives in onActivityResult. With a callback, it
        // is reported instead as a non-retriable token-expired failure.
        if (connectionResult.hasResolution() && !resolutionPending) {
            if (callback != null) {
                String errMsg = activity.getResources().getString(R.string.netease_mpay__login_login_failed_token_expired);
                callback.onFailure(errMsg, false);
            } else {
                try {
                    resolutionPending = true;
                    connectionResult.startResolutionForResult(activity, 9000);
                } catch (IntentSender.SendIntentException e) {
                    // Try connecting again.
                    resolutionPending = false;
                    mGoogleApiClient.connect();
                }
            }
        } else {
            String errmsg = activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read);
            // Code 9 remains only for INVALID_ACCOUNT; every other handled code below sets 7.
            int result = 9;
            // sign-in required and canceled are left without a result
            if (code != ConnectionResult.SIGN_IN_REQUIRED &&
                    code != ConnectionResult.CANCELED) {
                if (code == ConnectionResult.DEVELOPER_ERROR ||
                        code == ConnectionResult.INTERNAL_ERROR ||
                        code == ConnectionResult.LICENSE_CHECK_FAILED) {
                    errmsg = activity.getResources().getString(R.string.netease_mpay__network_err_data_parsing);
                    result = 7;
                } else if (code == ConnectionResult.INVALID_ACCOUNT) {
                    // An invalid account removes the last stored account from the local store,
                    // passing 5 as its status.
                    AccountStore loginStore = new AccountStore(activity, gameId);
                    AccountRecord r = loginStore.getLastAccount();
                    loginStore.removeAccount(r.accountName, r.userId, 5, r.token);
                    errmsg = activity.getResources().getString(R.string.netease_mpay__login_login_failed_urs_not_found);
                } else if (code == ConnectionResult.NETWORK_ERROR) {
                    errmsg = activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read);
                    result = 7;
                } else if (code == ConnectionResult.SERVICE_DISABLED ||
                        code == ConnectionResult.SERVICE_INVALID ||
                        code == ConnectionResult.API_UNAVAILABLE ||
                        code == ConnectionResult.SERVICE_MISSING) {
                    errmsg = activity.getResources().getString(R.string.netease_mpay__network_err_data_parsing);
                    result = 7;
                } else {
                    result = 7;
                }

                // Only reached for codes other than SIGN_IN_REQUIRED and CANCELED.
                finishLogin(result, errmsg);
            }
        }
    }
}
