/*
 * Runs one login off the UI thread, either with a password or with a stored account token, and
 * reports the outcome to a listener on the UI thread. doInBackground checks the network and loads
 * the device record from AccountStore. prepareDevice then registers the device through LoginApi if
 * the record lacks an id or key. loginMode then selects the path: "1" goes to loginWithPassword,
 * "0" to loginWithToken, and anything else fails. LoginExceptions become a failed Result, and some
 * types first clear the stored device and accounts. deliverResult closes the optional progress
 * dialog and calls onLoginSuccess or onLoginFailure, the latter with the tokenExpired flag set
 * during the run.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.SystemUtils;

import java.util.ArrayList;

public class AccountLoginTask extends AsyncTask<Integer, Void, Results.Result<LoginApi.LoginResult>> {

    /**
     * Called on the UI thread from deliverResult; expired carries tokenExpired, which is set by a
     * type-four LoginException or when the profile query finds no user.
     */
    public interface AccountLoginListener {
        public void onLoginSuccess(LoginApi.LoginResult loginResult);
        public void onLoginFailure(String message, boolean expired);
    }

    private Activity activity;
    private AccountLoginListener callback;

    private String gameId;
    private String accountId;
    /**
     * Account status used as the lookup key in findAccount; the credential constructor fixes it at
     * 1.
     */
    private int category;

    /**
     * sessionId and sessionKey are copied from the cached device record in loginWithToken and sent
     * as the device id and key to queryUserProfile and logout.
     */
    private String sessionId;
    private byte[] sessionKey;
    /**
     * Set by the first constructor, but loginWithToken overwrites it with the stored account's
     * token before any server call uses it.
     */
    private String passToken;

    private boolean showDialog;
    private AlertDialogHelper.LoadingDialog progressDialog;

    private Resources resources;
    private AccountStore accountHelper;
    /**
     * Device record read in doInBackground and reloaded after device registration; its deviceId
     * and deviceKey are required by both login paths.
     */
    private DeviceRecord loginCache;

    /**
     * "0" selects token login and "1" password login; doInBackground fails with a parameter error
     * for any other value.
     */
    private String loginMode;
    private LoginApi serverApi;

    private String password;
    /**
     * Passed unchanged to serverApi.loginWithPassword; it keeps -99 when the token constructor is
     * used.
     */
    private int authType = -99;

    /**
     * Written on the background thread and read in deliverResult on the UI thread, after AsyncTask
     * has handed over the result.
     */
    boolean tokenExpired = false;

    /**
     * Token login: loginMode is "0", the progress dialog is optional, and password and authType
     * keep their defaults.
     */
    public AccountLoginTask(Activity activity, String gameId, String accountName, int accountStatus, String token, boolean showDialog, AccountLoginListener callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.accountId = accountName;
        this.category = accountStatus;
        this.passToken = token;
        this.resources = this.activity.getResources();

        this.showDialog = showDialog;
        this.callback = callback;

        serverApi = new LoginApi(this.activity, gameId);
        loginMode = "0";
    }

    /**
     * Credential login with no progress dialog; category is fixed at 1, and isToken picks the
     * mode, so a null isToken throws a NullPointerException when it is unboxed in the if.
     */
    public AccountLoginTask(Activity activity, String gameId, String username, String password, int authType, Boolean isToken, AccountLoginListener callback) {
        this.activity = activity;
        this.resources = this.activity.getResources();

        this.gameId = gameId;
        this.accountId = username;
        this.password = password;

        serverApi = new LoginApi(this.activity, gameId);

        this.showDialog = false;
        if(isToken)
            loginMode = "0";
        else
            loginMode = "1";
        this.category = 1;

        this.authType = authType;
        this.callback = callback;
    }

    /**
     * Hashes the input with the suffix "Mac" and splits the first twelve characters of the digest
     * into six colon-separated pairs, e.g. a digest starting "0a1b2c3d4e5f" gives
     * "0a:1b:2c:3d:4e:5f"; a digest shorter than twelve characters makes substring throw.
     */
    private String formatMacAddress(String media) {
        String result = CryptoUtil.digest(CryptoUtil.encode((media + "Mac").getBytes()));
        return result.substring(0, 2) + ":" + result.substring(2, 4) + ":" +
                result.substring(4, 6) + ":" +
                result.substring(6, 8) + ":" +
                result.substring(8, 10) + ":" +
                result.substring(10, 12);
    }

    /**
     * Runs before either login path so both have a device id and key. A record without an id or
     * key triggers server registration, a save of the returned id, key and ursDeviceId with the
     * current device info, and a reload. A record with ids but no deviceInfo is re-saved with
     * fresh device info without reloading loginCache; loginWithPassword reloads it itself.
     */
    private void prepareDevice() throws LoginApi.LoginException {
        if(loginCache == null || loginCache.deviceKey == null || loginCache.deviceId == null) {
            String resolution = SystemUtils.getScreenResolution(activity);
            int version = SystemUtils.getVersionCode(activity);
            String media = SystemUtils.getDeviceInfo(activity);
            // The hardware id is sent only as a CryptoUtil digest.
            LoginApi.DeviceInfo deviceInfo = serverApi.registerDevice(version,
                    CryptoUtil.digest(com.netease.mpay.widget.DeviceInfo.getDeviceId(activity)),
                    android.os.Build.MODEL,
                    android.os.Build.VERSION.SDK_INT,
                    resolution, media);

            accountHelper.saveDevice(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, media);
            loginCache = accountHelper.loadDevice();
        } else if (loginCache.deviceInfo == null) {
            String media = SystemUtils.getDeviceInfo(activity);
            accountHelper.saveDevice(loginCache.deviceId, loginCache.deviceKey, loginCache.ursDeviceId, media);
        }
    }

    /**
     * Password login. It repeats the device checks, reloads the record and logs in through
     * LoginApi. It then stores the account as current, copies the new token to other stored names
     * of the same user, and may start a BindLoginTask that runs on its own without being awaited.
     */
    private Results.Result<LoginApi.LoginResult> loginWithPassword() throws LoginApi.LoginException {
        // doInBackground has already rejected these nulls with more specific messages; this guard
        // returns the generic not-exists message.
        if (accountId == null || password == null)
            return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));

        if (loginCache == null || loginCache.deviceKey == null || loginCache.deviceId == null) {
            String resolution = SystemUtils.getScreenResolution(activity);
            int version = SystemUtils.getVersionCode(activity);
            String media = SystemUtils.getDeviceInfo(activity);
            // This path passes the hardware id through formatMacAddress instead of the plain
            // digest used in prepareDevice.
            LoginApi.DeviceInfo deviceInfo = serverApi.registerDevice(version,
                    formatMacAddress(com.netease.mpay.widget.DeviceInfo.getDeviceId(activity)),
                    android.os.Build.MODEL,
                    android.os.Build.VERSION.SDK_INT,
                    resolution, media);

            accountHelper.saveDevice(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, media);
        }
        else if (loginCache.deviceInfo == null) {
            String media = SystemUtils.getDeviceInfo(activity);
            accountHelper.saveDevice(loginCache.deviceId, loginCache.deviceKey, loginCache.ursDeviceId, media);
        }

        // The reload makes deviceId, deviceKey and deviceInfo reflect whatever was just saved,
        // since the login call below reads all three.
        loginCache = accountHelper.loadDevice();

        // Looked up before saveAccount overwrites the entry, so record still holds the token from
        // before this login for the bind check below.
        AccountRecord record = accountHelper.findAccount(accountId, null, 1);
        LoginApi.LoginResult loginResult = null;
        try {
            loginResult = serverApi.loginWithPassword(loginCache.deviceId, loginCache.deviceKey, accountId, password, loginCache.deviceInfo, authType);
        } catch (LoginApi.LoginException e) {
            // Types two and seven drop the stored device and non-default accounts, and type four
            // marks the token expired. The exception is then rethrown, and doInBackground's catch
            // applies the same handling again.
            if (e.isTypeTwo() || e.isTypeSeven()) {
                accountHelper.clearDevice();
                accountHelper.clearNonDefaultAccounts();
            }
            else if (e.isTypeFour())
                tokenExpired = true;
            throw e;
        }
        accountHelper.saveAccount(loginResult.id, accountId, loginResult.token, loginResult.loginType, loginResult.bindUserId, loginResult.clientUsername, null, true, true);
        ArrayList<AccountRecord> records = accountHelper.listAccountsByUserId(loginResult.id);
        if(records != null && records.size() != 0)
        {
            // Each other name stored under the same user id that still has a token is re-saved
            // with the new token; the current name, matched case-insensitively, and entries
            // without a token are skipped.
            for(AccountRecord otherRecord : records)
            {
                if(otherRecord.accountName.equalsIgnoreCase(accountId) || otherRecord.token == null)
                    continue;
                accountHelper.saveAccount(loginResult.id, otherRecord.accountName, loginResult.token, loginResult.loginType, loginResult.bindUserId, otherRecord.clientUsername, otherRecord.udid,true, true, false);
            }
        }

        // A bind task starts only when this name already had a stored token before the login.
        if (password != null && record != null && record.token != null)
            new BindLoginTask(activity, gameId, record, loginCache, false).execute();

        return new Results.Result<LoginApi.LoginResult>().succeed(loginResult);
    }

    /**
     * Token login. It checks the stored account against the server with the cached device id and
     * the stored token instead of sending credentials. On success it builds a LoginResult from the
     * stored record and the profile, without a new login call.
     */
    private Results.Result<LoginApi.LoginResult> loginWithToken() throws LoginApi.LoginException {
        if (loginCache != null) {
            sessionKey = loginCache.deviceKey;
            sessionId = loginCache.deviceId;
        }
        // Fails when the device record has no id or key, or no account name was given.
        if (sessionKey == null || sessionId == null || accountId == null)
            return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));

        // Whenever an account is found, its stored token replaces the constructor's token for the
        // query and logout below.
        AccountRecord account = accountHelper.findAccount(accountId, null, category);
        if (account != null)
            passToken = account.token;
        if (account == null || account.userId == null || account.token == null)
            return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));

        LoginApi.UserProfile result = serverApi.queryUserProfile(account.userId, sessionId, passToken, account.accountName, account.status);
        // No user behind the token: the flag tells the listener about expiry, and local cleanup
        // depends on status. Status 2 removes the account, and other statuses consume the token.
        // Status 1 also asks the server to log out; a logout failure is only logged, so the expiry
        // message is still returned.
        if (!result.hasUser) {
            tokenExpired = true;
            if(account.status == 2)  {
                accountHelper.removeAccount(account.accountName, account.userId, account.status, account.token);
            }
            else {
                accountHelper.consumeToken(account.userId, account.token);
                if(account.status == 1) {
                    accountHelper.consumeToken(account.userId, account.token);
                    try {
                        serverApi.logout(sessionId, sessionKey, passToken, account.userId);
                    } catch (LoginApi.LoginException e) {
                        DebugLog.logError(e);
                    }
                }
            }

            return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_token_expired));
        }

        LoginApi.LoginResult loginResult = new LoginApi.LoginResult();
        // An empty server token falls back to the stored one, e.g. a null result.token keeps
        // account.token.
        loginResult.token = TextUtils.isEmpty(result.token) ? account.token : result.token;
        loginResult.id = account.userId;
        loginResult.loginType = account.status;
        loginResult.bindUserId = account.bindUserId;
        loginResult.deviceId = sessionId;
        loginResult.displayUsername = account.accountName;
        loginResult.clientUsername = result.clientUsername;

        // accountId takes the stored spelling of the name, which the type-nine handler in
        // doInBackground later uses for its lookup.
        accountId = account.accountName;
        accountHelper.saveAccount(account.userId, accountId, loginResult.token, loginResult.loginType, loginResult.bindUserId, account.clientUsername, account.udid,  true, true, account.extras);
        // For status 2 accounts the game id and udid are also written to an SdcardAccountStore.
        if (account.status == 2){
            SdcardAccountStore store = new SdcardAccountStore(activity);
            SdcardAccountStore.AccountInfo info = new SdcardAccountStore.AccountInfo();
            info.gameId = gameId;
            info.udid = account.udid;
            store.saveAccount(info);
        }

        return new Results.Result<LoginApi.LoginResult>().succeed(loginResult);
    }

    @Override
    protected Results.Result<LoginApi.LoginResult> doInBackground(Integer... ignoredIntegers) {
        if (!SystemUtils.isNetworkAvailable(activity)){
            String errorStr = activity.getResources().getString(R.string.netease_mpay__login_network_err_server_read);
            return new Results.Result<LoginApi.LoginResult>().failWithMessage(errorStr);
        }
        // Created here on the background thread and shared by prepareDevice and both login paths;
        // on the no-network return above it stays null, which deliverResult never touches.
        accountHelper = new AccountStore(activity, gameId);
        loginCache = accountHelper.loadDevice();

        try {
            // Runs for both modes, so even a token login may register the device first.
            prepareDevice();
            if (null != loginMode && loginMode.equals("1")) {
                if(this.accountId == null) {
                    return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_urs_empty));
                }
                if(this.password == null) {
                    return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_password_empty));
                }
                return loginWithPassword();
            }
            else if (null != loginMode && loginMode.equals("0")) {
                return loginWithToken();
            }
            else {
                return new Results.Result<LoginApi.LoginResult>().failWithMessage(resources.getString(R.string.netease_mpay__login_login_failed_login_client_param_error));
            }
        }
        catch (LoginApi.LoginException e) {
            DebugLog.logError(e);
            // Same device reset as in loginWithPassword; type nine removes the stored account
            // found by accountId and category.
            if (e.isTypeTwo() || e.isTypeSeven()) {
                accountHelper.clearDevice();
                accountHelper.clearNonDefaultAccounts();
            }
            else if (e.isTypeFour())
                tokenExpired = true;
            else if (e.isTypeNine()) {
                AccountRecord account = accountHelper.findAccount(accountId, null, category);
                accountHelper.removeAccount(account.accountName, account.userId, account.status, null);
            }
            // Each LoginException ends here as a failed Result carrying the exception's error
            // message.
            return new Results.Result<LoginApi.LoginResult>().failWithMessage(e.getErrorMessage());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created only when showDialog is true, and deliverResult dismisses it under
        // the same test.
        if (showDialog) {
            progressDialog = new AlertDialogHelper.LoadingDialog(activity,
                    R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text,
                    resources.getString(R.string.netease_mpay__login_login_in_progress),
                    false);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Results.Result<LoginApi.LoginResult> r) {
        deliverResult(r);
    }

    /**
     * progressDialog is dismissed under the same showDialog test that created it, so it is
     * non-null there; success passes r.data, failure the message and tokenExpired.
     */
    private void deliverResult(Results.Result<LoginApi.LoginResult> r) {
        if (showDialog) {
            progressDialog.dismiss();
        }

        if (r.success) {
            callback.onLoginSuccess(r.data);
        } else {
            callback.onLoginFailure(r.message, tokenExpired);
        }
        super.onPostExecute(r);
    }
}
