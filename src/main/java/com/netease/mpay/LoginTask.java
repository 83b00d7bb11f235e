/*
 * Loads the game configuration for the login screen and hands it, together with the last stored
 * account, to a listener. doInBackground either returns the cached ConfigInfo from AccountStore or
 * fetches a GameConfig through LoginApi. applyResponse copies that response into a ConfigInfo,
 * saves it and updates the stored StatusRecord. onPreExecute reads the last account and may show a
 * cancelable loading dialog. deliverResult dismisses the dialog and packs success, message, config
 * and account into a LoginResult.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.data.StatusRecord;
import com.netease.mpay.widget.AlertDialogHelper.LoadingDialog;

import java.util.Date;

public class LoginTask extends AsyncTask<Void, Void, Results.Result<ConfigInfo>> {
    public interface LoginTaskListener {
        public void onLoginComplete(LoginResult result);
    }

    /**
     * Non-static inner class, so each instance belongs to a LoginTask; account is the last stored
     * account read in onPreExecute, not one returned by the server.
     */
    public class LoginResult {
        public boolean success = true;
        public String message = null;
        public AccountRecord account = null;
        public ConfigInfo sessionState = null;
    }

    private Activity activity;
    private LoginTaskListener listener;
    /**
     * True lets doInBackground answer from a non-stale cache; false goes straight to the server.
     */
    private boolean forceRefresh = false;
    private boolean showProgress = true;
    private String userName;
    private AccountRecord accountInfo;
    private AccountStore accountStore;
    private LoadingDialog loadingDialog;

    public LoginTask(Activity activity, String userName, boolean forceRefresh, boolean showProgress, LoginTaskListener listener) {
        this.activity = activity;
        this.userName = userName;
        this.forceRefresh = forceRefresh;
        this.showProgress = showProgress;
        this.listener = listener;
        // Both the store and the LoginApi calls below are keyed by userName.
        accountStore = new AccountStore(this.activity, this.userName);
    }

    /**
     * Builds a ConfigInfo from the server response, saves it, then updates the stored status
     * record. The server's expiry in seconds becomes an absolute epoch time in milliseconds: with
     * expireTime 3600 and the current time T ms, the config expires at T + 3,600,000. stale is
     * cleared so a later forced load may use this cache.
     */
    private ConfigInfo applyResponse(LoginApi.GameConfig config, AccountStore store) {
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.expireTime = new Date().getTime() + config.expireTime * 1000L;
        configInfo.stale = false;

        configInfo.forumEnabled = config.forumEnabled;
        configInfo.pointsEnabled = config.pointsEnabled;
        configInfo.shareEnabled = config.shareEnabled  ;
        configInfo.mallEnabled = config.mallEnabled ;
        configInfo.taskEnabled = config.taskEnabled;
        configInfo.gamecenterEnabled = config.gamecenterEnabled;
        configInfo.unbindEnabled = config.unbindEnabled;
        configInfo.pointsRuleUrl = config.pointsRuleUrl;
        configInfo.pointsGuestRuleUrl = config.pointsGuestRuleUrl;

        configInfo.phoneRegistrationEnabled = config.registerMobileEnabled;
        configInfo.depositEnabled = config.depositEnabled;
        configInfo.phoneRegistrationUrl = config.registerMobileUrl;
        configInfo.ursRegistrationUrl = config.registerUrsUrl;
        configInfo.guestLoginEnabled = config.loginGuestEnabled;
        configInfo.loginGuestName = config.loginGuestName;
        configInfo.facebookLoginEnabled = config.loginFacebookEnabled;
        configInfo.loginFacebookName = config.loginFacebookName;
        configInfo.googleLoginEnabled = config.loginGoogleEnabled;
        configInfo.loginGoogleName = config.loginGoogleName;
        configInfo.twitterLoginEnabled = config.loginTwitterEnabled;
        configInfo.loginTwitterName = config.loginTwitterName;
        configInfo.loginSkipEnabled = config.loginSkipEnabled;

        configInfo.pointsReason = config.pointsReason;
        configInfo.shareReason = config.shareReason;
        configInfo.mallReason = config.mallReason;
        configInfo.taskReason = config.taskReason;
        configInfo.gamecenterReason = config.gamecenterReason;
        configInfo.unbindReason = config.unbindReason;
        configInfo.forumReason = config.forumReason;

        configInfo.forumStatus = config.forumStatus;
        configInfo.pointsStatus = config.pointsStatus;
        configInfo.shareStatus = config.shareStatus;
        configInfo.mallStatus = config.mallStatus;
        configInfo.taskStatus = config.taskStatus;
        configInfo.gamecenterStatus = config.gamecenterStatus;
        configInfo.unbindStatus = config.unbindStatus;
        configInfo.depositStatus = config.depositStatus;

        configInfo.forumUrl = config.forumUrl;
        configInfo.forumTitle = config.forumTitle;
        configInfo.paymentwallEnabled = config.paymentwallEnabled;
        configInfo.paymentwallHot = config.paymentwallHot;
        configInfo.skrillEnabled = config.skrillEnabled;
        configInfo.skrillHot = config.skrillHot;
        configInfo.gashplusEnabled = config.gashplusEnabled;
        configInfo.gashplusHot = config.gashplusHot;

        // Saving here means the background refresh in doInBackground persists its result even
        // though it ignores the return value.
        store.saveConfig(configInfo);

        // The five blocks below share one rule: a feature's stored flag and version are
        // overwritten when the server disables it or sends a version greater than the stored one.
        // The record is saved only if some block changed. StatusRecord fields serve as version
        // slots, e.g. renewPeriod holds the daren version and expireTime the share-update version.
        boolean darenUpdated = false;
        StatusRecord status = store.loadDaren();
        // Example: stored renewPeriod 3 with darenVersion 4 and daren enabled updates the record,
        // while darenVersion 3 leaves it unchanged unless daren is disabled.
        if (!config.darenEnabled || config.darenVersion > status.renewPeriod) {
            darenUpdated = true;
            status.enabled = config.darenEnabled;
            status.renewPeriod = config.darenVersion;
            // A positive darenExpireTime in seconds becomes an absolute time in milliseconds, e.g.
            // 600 gives now + 600,000; zero or less stores 0.
            status.renewCount = config.darenExpireTime > 0 ?
                    new Date().getTime() + config.darenExpireTime * 1000 : 0;
        }

        if (!config.shareUpdateEnabled || config.shareUpdateVersion > status.expireTime) {
            darenUpdated = true;
            status.autoRenew = config.shareUpdateEnabled;
            status.expireTime = config.shareUpdateVersion;
        }

        if (!config.mallUpdateEnabled || config.mallUpdateVersion > status.trialLength) {
            darenUpdated = true;
            status.trialUsed = config.mallUpdateEnabled;
            status.trialLength = config.mallUpdateVersion;
        }
        if (!config.taskUpdateEnabled || config.taskUpdateVersion > status.cancelTime) {
            darenUpdated = true;
            status.cancelled = config.taskUpdateEnabled;
            status.cancelTime = config.taskUpdateVersion;
        }
        if (!config.gamecenterUpdateEnabled || config.gamecenterUpdateVersion > status.refundTime) {
            darenUpdated = true;
            status.refundable = config.gamecenterUpdateEnabled;
            status.refundTime = config.gamecenterUpdateVersion;
        }

        if (darenUpdated)
            store.saveDaren(status);

        return configInfo;
    }

    @Override
    protected Results.Result<ConfigInfo> doInBackground(Void... voids) {
        ConfigInfo cachedState = accountStore.loadConfig();
        // A forced load with a non-stale cache returns the cache at once. If that cache is also
        // past expireTime, a separate thread refetches and saves it for a later load, while this
        // call still returns the old data. A stale cache falls through to the synchronous fetch.
        if (forceRefresh && !cachedState.stale) {
            // Return the cached config; once it has expired, refresh it in the background.
            if (cachedState.expireTime < new Date().getTime()) {
                // A plain thread outside the AsyncTask, so cancelling the task does not stop it,
                // and its errors are only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoginApi proxy = new LoginApi(activity, userName);
                            LoginApi.GameConfig config = proxy.fetchGameConfig();
                            applyResponse(config, accountStore);
                        } catch (LoginApi.LoginException e) {
                            DebugLog.logError(e);
                        }
                    }
                }).start();
            }
            return new Results.Result<ConfigInfo>().succeed(cachedState);
        } else {
            ConfigInfo sessionState;
            try {
                LoginApi proxy = new LoginApi(activity, userName);
                LoginApi.GameConfig config = proxy.fetchGameConfig();
                sessionState = applyResponse(config, accountStore);
            } catch (LoginApi.LoginException e) {
                DebugLog.logError(e);
                return new Results.Result<ConfigInfo>().failWithMessage(e.getErrorMessage());
            }
            return new Results.Result<ConfigInfo>().succeed(sessionState);
        }
    }

    @Override
    protected void onPostExecute(Results.Result<ConfigInfo> r) {
        deliverResult(r);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read on the UI thread before the background work. The dialog appears only when progress
        // is wanted and there is no account or it is unconfirmed.
        accountInfo = accountStore.getLastAccount();
        if (showProgress && (accountInfo == null || !accountInfo.confirmed)) {
            loadingDialog = LoadingDialog.create(activity,
                    R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text,
                    null,
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling makes AsyncTask call onCancelled instead of
                            // onPostExecute, so deliverResult and the listener do not run for this
                            // task.
                            LoginTask.this.cancel(true);
                        }
                    });
            loadingDialog.show();
        }
    }

    private void deliverResult(Results.Result<ConfigInfo> r) {
        // loadingDialog is null when no dialog was shown; the listener is also optional.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        LoginResult loginResult = new LoginResult();
        loginResult.success = r.success;
        loginResult.message = r.message;
        loginResult.sessionState = r.data;
        loginResult.account = accountInfo;

        if(listener != null) {
            listener.onLoginComplete(loginResult);
        }
    }
}
