/*
 * Calls the server's unbind for the most recently used account on a worker thread and reports the
 * outcome through UnbindCallback. startUnbind runs UnbindTask, which shows a loading dialog, makes
 * sure the device is registered, refreshes the last account's token and client username from the
 * server, unbinds it and replaces the local account with the one the server returns. The dialog is
 * dismissed before the callback runs on the main thread.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.widget.AlertDialogHelper;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DeviceInfo;
import com.netease.mpay.widget.SystemUtils;

public class TwitterUnbindHelper {

    private Activity activity;
    private String appId;
    private UnbindCallback callback;
    
    public TwitterUnbindHelper(Activity activity, String appId, UnbindCallback callback) {
        this.activity = activity;
        this.appId = appId;
        this.callback = callback;
    }
    
    /**
     * Each call starts a new task, so overlapping calls each show their own dialog and make their
     * own server calls.
     */
    public void startUnbind() {
        UnbindTask task = new UnbindTask(activity, callback);
        task.execute();
    }
    
    private class UnbindTask extends AsyncTask<Void, Void, Results.Result<LoginApi.DeviceUser>> {
        
        private Activity context;
        private UnbindCallback callback;
        private AccountStore cache;
        private SdcardAccountStore accountStore;
        private Resources resources;
        private LoginApi api;
        private DeviceRecord cachedRecord;
        private String channelId;
        private int versionCode;

        private AlertDialogHelper.LoadingDialog dialog;
        
        public UnbindTask(Activity context, UnbindCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Runs on the main thread before the background work, building the store and API objects
         * for appId and showing the dialog that onUnbindResult dismisses.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            channelId = SystemUtils.getScreenResolution(context);
            cache = new AccountStore(context, appId);
            accountStore = new SdcardAccountStore(context);
            resources = context.getResources();
            api = new LoginApi(context, appId);
            versionCode = SystemUtils.getVersionCode(context);

            dialog = new AlertDialogHelper.LoadingDialog(context, R.layout.netease_mpay__login_progress_dialog, R.id.netease_mpay__login_text,
                        context.getResources().getString(R.string.netease_mpay__login_unbind_login_in_progress),false);
            dialog.show();
        }

        /**
         * Every LoginApi failure, from device registration to the unbind itself, lands in the
         * catch block and becomes a failed result carrying the exception's type as its code.
         */
        protected Results.Result<LoginApi.DeviceUser> unbindInBackground(Void... params) {
            try {
                // prepare device_id and client_id
                cachedRecord = cache.loadDevice();
                if (cachedRecord == null || cachedRecord.deviceKey == null
                    || cachedRecord.deviceId == null) {

                    String deviceInfo = SystemUtils.getDeviceInfo(context);
                    LoginApi.DeviceInfo registeredDevice = api.registerDevice(versionCode,
                        CryptoUtil.digest(DeviceInfo.getDeviceId(context)),
                        Build.MODEL,
                        Build.VERSION.SDK_INT, channelId, deviceInfo);

                    cache.saveDevice(registeredDevice.id, registeredDevice.key, registeredDevice.ursDeviceId, deviceInfo);
                    cachedRecord = cache.loadDevice();
                } else if (cachedRecord.deviceInfo == null) {
                    String deviceInfo = SystemUtils.getDeviceInfo(context);
                    cache.saveDevice(cachedRecord.deviceId, cachedRecord.deviceKey, cachedRecord.ursDeviceId, deviceInfo);
                }

                // refresh the last account
                AccountRecord lastAccount = cache.getLastAccount();
                // The profile query runs before the unbind because the unbind sends
                // lastAccount.token; empty returned values keep the cached ones.
                LoginApi.UserProfile profile = api.queryUserProfile(lastAccount.userId, cachedRecord.deviceId, lastAccount.token, lastAccount.accountName, lastAccount.status);
                lastAccount.clientUsername = TextUtils.isEmpty(profile.clientUsername) ? lastAccount.clientUsername :  profile.clientUsername;
                lastAccount.token = TextUtils.isEmpty(profile.token) ? lastAccount.token : profile.token;

                cache.saveAccountFull(lastAccount.userId, lastAccount.accountName, lastAccount.token, lastAccount.status, lastAccount.bindUserId,
                    lastAccount.clientUsername, lastAccount.udid, lastAccount.paid, lastAccount.confirmed, true, lastAccount.extras);

                // The server returns the account that now stands for this device, with its own id,
                // token and udid.
                LoginApi.DeviceUser deviceUser = api.unbindAccount(cachedRecord.deviceId, lastAccount.userId, lastAccount.token);

                //delete old localaccount
                cache.removeAccount(lastAccount.accountName, lastAccount.userId, lastAccount.status, lastAccount.token, null);
                // When the SD card store is enabled, its entry for appId is created if missing and
                // updated with the udid of the returned account.
                if(SdcardAccountStore.isEnabled(context)){
                    SdcardAccountStore.AccountInfo accountInfo  = accountStore.getAccount(appId);
                    if(accountInfo == null){
                        accountInfo = new SdcardAccountStore.AccountInfo();
                    }
                    accountInfo.udid = deviceUser.udid;
                    accountInfo.gameId = appId;
                    accountStore.saveAccount(accountInfo);
                }

                // store the account returned by the unbind
                cache.saveAccountFull(deviceUser.id, deviceUser.displayUsername, deviceUser.token, deviceUser.loginType, null, deviceUser.clientUsername, deviceUser.udid, true, true, true, null);
                // The returned account has replaced the old one in AccountStore, saved with no
                // bind user id and no extras.
                return new Results.Result<LoginApi.DeviceUser>().succeed(deviceUser);
            } catch (LoginApi.LoginException e) {
                return new Results.Result<LoginApi.DeviceUser>().failWithCode(e.getType(), e.getErrorMessage());
            }
        }

        /**
         * The dialog is dismissed before the callback so the caller can start new UI; failures
         * pass the code set by failWithCode.
         */
        protected void onUnbindResult(Results.Result<LoginApi.DeviceUser> result) {
            dialog.dismiss();
            if (!result.success) {
                callback.onFailure(result.code, result.message);
            } else {
                callback.onSuccess(result.data);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Results.Result<LoginApi.DeviceUser> doInBackground(Void... params) {
            return unbindInBackground(params);
        }

        @Override
        protected void onPostExecute(Results.Result<LoginApi.DeviceUser> result) {
            onUnbindResult(result);
        }

    }
    
    
    /**
     * Implemented by the caller; UnbindTask invokes exactly one of these from onPostExecute on the
     * main thread.
     */
    public interface UnbindCallback {
        void onFailure(int errorCode, String errorMsg);
        void onSuccess(LoginApi.DeviceUser deviceUser);
    }
    
}
