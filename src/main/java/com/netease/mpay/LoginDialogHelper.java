/*
 * Offers guest login through a confirmation dialog and performs it in the background.
 * checkStorageAndLogin picks the dialog text by whether the sdcard is present and write permission
 * is granted. The dialog then offers guest login, which runs GuestLoginTask, or another login,
 * which opens the authentication activity unless singleLogin is set. GuestLoginTask makes sure a
 * registered device exists, then either revalidates the first stored type-2 account through a
 * profile query or logs in as a guest with the best known udid. The result is saved to the account
 * store and, when enabled, to the sdcard history store, and the outcome goes to the LoginListener.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.netease.mpay.SdcardAccountStore.AccountInfo;
import com.netease.mpay.LoginApi.DeviceUser;
import com.netease.mpay.LoginApi.LoginException;
import com.netease.mpay.LoginApi.UserProfile;
import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.AlertDialogHelper.LoadingDialog;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DeviceInfo;
import com.netease.mpay.widget.PermissionChecker;
import com.netease.mpay.widget.SystemUtils;

import java.util.ArrayList;

public class LoginDialogHelper {
    public interface LoginListener {
        void onSuccess(DeviceUser account);
        void onFailure(String msg);
    }

    private Activity activity;
    private String account;
    private AlertDialogHelper dialog;
    private LoginListener loginCallback;
    private boolean singleLogin;
    /**
     * Passed through unchanged to the authentication activity started by the other-login button.
     */
    private Integer requestCode;
    private AuthenticationCallback authCallback;
    private Resources resources;
    private MpayConfig config;

    public LoginDialogHelper(Activity activity, String account, MpayConfig config, AuthenticationCallback authCallback,
                             LoginListener callback, boolean singleLogin, Integer requestCode) {
        this.activity = activity;
        this.account = account;
        this.config = config;
        this.authCallback = authCallback;
        this.loginCallback = callback;
        this.singleLogin = singleLogin;
        this.requestCode = requestCode;

        resources = activity.getResources();
        dialog = new AlertDialogHelper(activity);
    }

    private void showLoginDialog(String message) {
        dialog.showDialog(message,
                resources.getString(R.string.netease_mpay__login_guest_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new GuestLoginTask(activity, account, loginCallback, singleLogin).execute();
                    }
                },
                resources.getString(R.string.netease_mpay__login_other_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In single-login mode the other-login button starts nothing.
                        if (!singleLogin) {
                            MpayApi.startAuthenticationActivty(activity, account, config, authCallback, requestCode);
                        }
                    }
                },
                true);
    }

    public void checkStorageAndLogin() {
        // Without an sdcard the permission check is skipped and the no-sdcard text is shown; a
        // denied write permission leads to the same text.
        if (!SdcardAccountStore.isSdcardAvailable()) {
            showLoginDialog(resources.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm));
        } else {
            PermissionChecker.checkPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, null, new MpayCompatActivity.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        showLoginDialog(resources.getString(R.string.netease_mpay__login_guest_login_confirm));
                    } else {
                        showLoginDialog(resources.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm));
                    }
                }
            });
        }
    }

    /**
     * Each guest-login press builds a new task whose stores and API are created in onPreExecute,
     * so tasks share nothing but what is in storage.
     */
    private class GuestLoginTask extends AsyncTask<Integer, Integer, Results.Result<DeviceUser>> {
        private AccountStore loginStore;
        private SdcardAccountStore historyStore;
        private DeviceRecord device;
        private LoginApi loginApi;
        private int clientVersion;
        private String resolution;

        private LoginListener callback;
        private Resources resources;
        /**
         * Set only when the profile query finds no user for the stored account; deliverResult then
         * consumes that account's token.
         */
        private boolean tokenTimeout = false;
        private Activity activity;
        private String account;
        private boolean singleLogin;
        private LoadingDialog progress;

        public GuestLoginTask(Activity activity, String account, LoginListener callback, boolean singleLogin) {
            this.activity = activity;
            this.account = account;
            this.callback = callback;
            this.singleLogin = singleLogin;
        }

        /**
         * Type two or seven clears the stored device and non-default accounts and rethrows. Type
         * five or six drops the rejected udid from the history store and retries once without a
         * udid. Any other error is rethrown; only type one goes unlogged.
         */
        private DeviceUser loginWithAccount(String encodedDeviceId, byte[] secret, String udid) throws LoginException {
            DeviceUser user = new DeviceUser();
            try {
                user = loginApi.loginAsGuest(device.deviceId, device.deviceKey, udid);
            } catch(LoginException e) {
                if(e.isTypeTwo() || e.isTypeSeven()) {
                    loginStore.clearDevice();
                    loginStore.clearNonDefaultAccounts();
                    throw e;
                }
                // The rejected udid is nulled in the history store before the retry, so that store
                // no longer offers it to later guest logins.
                if(e.isTypeFive() || e.isTypeSix()) {
                    if(SdcardAccountStore.isEnabled(activity)) {
                        AccountInfo c = historyStore.getAccount(account);
                        if(c != null && c.udid != null) {
                            c.udid = null;
                            historyStore.saveAccount(c);
                        }
                    }
                    // retry without a udid
                    try {
                        user = loginApi.loginAsGuest(device.deviceId, device.deviceKey, null);
                    } catch(LoginException e1) {
                        if(e1.isTypeTwo() || e1.isTypeSeven()) {
                            loginStore.clearDevice();
                            loginStore.clearNonDefaultAccounts();
                        } else if(!e1.isTypeOne()) {
                            DebugLog.logError(e1);
                        }
                        throw e1;
                    }
                } else {
                    if(!e.isTypeOne()) {
                        DebugLog.logError(e);
                    }
                    throw e;
                }
            }

            // The returned udid goes into the history store, where fetchLoginInfo reads it back as
            // udid for later guest logins.
            if (SdcardAccountStore.isEnabled(activity)) {
                AccountInfo c = new AccountInfo();
                c.udid = user.udid;
                c.gameId = account;
                historyStore.saveAccount(c);
            }

            // The new udid lands in both the account store and, when enabled, the history store,
            // so the next fetchLoginInfo can find it in either.
            loginStore.saveAccount(user.id, user.displayUsername,
                    user.token, user.loginType, null, user.clientUsername, user.udid, true, true);
            return user;
        }

        /**
         * The device comes first because its id is needed by both the profile query and the guest
         * login. Any LoginException from registration, the profile query or guest login propagates
         * to loginInBackground.
         */
        private Results.Result<DeviceUser> fetchLoginInfo() throws LoginException {
            device = loginStore.loadDevice();//load device from storage
            // Both key and id are required; a record missing only deviceInfo gets it filled in
            // without registering again.
            if(device != null && device.deviceKey != null && device.deviceId != null) {
                // stored device has no deviceInfo yet: save one
                if(device.deviceInfo == null) {
                    String deviceInfo = SystemUtils.getDeviceInfo(activity);
                    loginStore.saveDevice(device.deviceId, device.deviceKey, device.ursDeviceId, deviceInfo);
                }
            } else {
                //register device
                String deviceInfo = SystemUtils.getDeviceInfo(activity);
                LoginApi.DeviceInfo info = loginApi.registerDevice(clientVersion, CryptoUtil.digest(DeviceInfo.getDeviceId(activity)),
                        android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, resolution, deviceInfo);
                loginStore.saveDevice(info.id, info.key, info.ursDeviceId, deviceInfo);
                // Reloaded from storage so device holds exactly what was saved.
                device = loginStore.loadDevice();
            }

            // first stored account of type 2, if any
            ArrayList<AccountRecord> accounts = loginStore.listAccountsByType(2);
            AccountRecord lastAccount = null;
            if(accounts.size() > 0) {
                lastAccount = accounts.get(0);
            }

            // Looked up by the account string, the same key under which this task saves history
            // entries.
            AccountInfo storedGuest = historyStore.getAccount(account);

            DeviceUser user = null;
            // All five fields are required. A partial record falls through to guest login, which
            // still reuses the stored udid when present.
            if(lastAccount != null && lastAccount.accountName != null && lastAccount.userId != null && lastAccount.token != null && lastAccount.udid != null) {
                // The stored token is checked against the server instead of logging in again. When
                // hasUser is false, tokenTimeout is set and a token-expired failure is returned.
                UserProfile profile = loginApi.queryUserProfile(lastAccount.userId, device.deviceId, lastAccount.token, lastAccount.accountName, lastAccount.status);
                if(profile.hasUser) {
                    user = new DeviceUser();
                    user.displayUsername = lastAccount.accountName;
                    user.id = lastAccount.userId;
                    // An empty profile token falls back to the stored token field.
                    user.token = TextUtils.isEmpty(profile.token) ? lastAccount.token : profile.token;
                    user.loginType = lastAccount.status;
                    // The client username always comes from the profile, not from the stored
                    // record.
                    user.clientUsername = profile.clientUsername;
                    user.udid = lastAccount.udid;
                    if(SdcardAccountStore.isEnabled(activity)) {
                        AccountInfo c = new AccountInfo();
                        c.udid = user.udid;
                        c.gameId = account;
                        historyStore.saveAccount(c);
                    }
                    // Saved back with the profile's client username and the possibly refreshed
                    // token.
                    loginStore.saveAccount(user.id, user.displayUsername,
                            user.token, user.loginType, null, profile.clientUsername, user.udid, true, true);
                } else {
                    tokenTimeout = true;
                    return new Results.Result<DeviceUser>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_token_expired));
                }
            } else {
                // log in with the udid of the stored account, else of the history account, else without one
                if(lastAccount != null && lastAccount.udid != null) {
                    // Example: a stored type-2 account with a udid but no token skips the profile
                    // query and logs in as guest with that udid.
                    user = loginWithAccount(device.deviceId, device.deviceKey, lastAccount.udid);
                } else if(storedGuest != null && storedGuest.udid != null) {
                    // The history udid is used only when there is no type-2 account or that
                    // account has no udid.
                    user = loginWithAccount(device.deviceId, device.deviceKey, storedGuest.udid);
                } else {
                    user = loginWithAccount(device.deviceId, device.deviceKey, null);
                }
            }

            return new Results.Result<DeviceUser>().succeed(user);
        }

        /**
         * Each LoginException is logged and turned into a failed result with the server's message,
         * so deliverResult receives a result object rather than an exception.
         */
        protected Results.Result<DeviceUser> loginInBackground(Integer... args) {
            try {
                return fetchLoginInfo();
            } catch (LoginException e) {
                DebugLog.logError(e);
                return new Results.Result<DeviceUser>().failWithMessage(e.getErrorMessage());
            }
        }

        protected void deliverResult(Results.Result<DeviceUser> result) {
            // The progress dialog exists only in single-login mode, matching onPreExecute.
            if(singleLogin) {
                progress.dismiss();
            }

            if (!result.success) {
                ArrayList<AccountRecord> defaultAccounts = loginStore.listAccountsByType(2);
                // Only after a token timeout is the token of the first type-2 account, the one
                // just queried, consumed in the store before the failure is reported.
                if(tokenTimeout && defaultAccounts.size() > 0) {
                    AccountRecord lastAccount = defaultAccounts.get(0);
                    loginStore.consumeToken(lastAccount.userId, lastAccount.token);
                }

                callback.onFailure(result.message);
            } else {
                callback.onSuccess(result.data);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Results.Result<DeviceUser> doInBackground(Integer... args) {
            return loginInBackground(args);
        }

        @Override
        protected void onPostExecute(Results.Result<DeviceUser> result) {
            deliverResult(result);
        }

        /**
         * Runs on the main thread before doInBackground. It shows the progress dialog in
         * single-login mode, then builds the stores and API used by the background work.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            if(singleLogin) {
                progress = new LoadingDialog(activity, R.layout.netease_mpay__login_progress_dialog,
                        R.id.netease_mpay__login_text,
                        activity.getResources().getString(R.string.netease_mpay__login_login_in_progress), false);
                progress.show();
            }

            resolution = SystemUtils.getScreenResolution(activity);
            clientVersion = SystemUtils.getVersionCode(activity);
            // Both this store and the API below are keyed by the account string passed to the
            // task.
            loginStore = new AccountStore(activity, account);
            historyStore = new SdcardAccountStore(activity);
            resources = activity.getResources();
            loginApi = new LoginApi(activity, account);
        }
    }
}
