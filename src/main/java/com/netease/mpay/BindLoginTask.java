/*
 * Removes an account in the background. Unless another stored record for the same user still holds
 * a non-empty token, it also logs that user out on the server with the supplied device id and key.
 * With localOnly, the account's token is consumed instead of the record being removed. Status 4
 * accounts also lose a per-account SharedPreferences file, and after the task a status 5 account
 * starts GoogleLoginTask.
 */
package com.netease.mpay;

import android.app.Activity;
import android.os.AsyncTask;

import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountRecord;

import java.io.File;
import java.util.List;

public class BindLoginTask extends AsyncTask<Void, Integer, Results.Result<String>> {
    private DeviceRecord loginSession;
    private AccountStore sessionManager;
    private String gameId;
    private AccountRecord bindInfo;
    private boolean localOnly;
    private Activity activity;
    private LoginApi api;

    private final String sharedPrefsDir = "shared_prefs";
    private final String xmlSuffix = ".xml";

    public BindLoginTask(Activity activity, String gameId, AccountRecord bindInfo, DeviceRecord loginSession, boolean localOnly) {
        this.loginSession = loginSession;
        sessionManager = new AccountStore(activity, gameId);
        this.gameId = gameId;
        this.bindInfo = bindInfo;
        this.localOnly = localOnly;
        this.activity = activity;
        this.api = new LoginApi(activity, gameId);
    }

    @Override
    protected Results.Result<String> doInBackground(Void... voids) {
        if (localOnly) {
            //从本地删除
            sessionManager.consumeToken(bindInfo.userId, bindInfo.token);
        } else {
            sessionManager.removeAccount(bindInfo.accountName, bindInfo.userId, bindInfo.status, bindInfo.token);
        }

        //删除该账号对应的 SharedPreferences 文件
        if (bindInfo.status == 4) {
            // The file name comes from extras key "10". For example, the value abc maps to
            // shared_prefs/abc.xml under the parent of the app's files directory. A null or blank
            // value deletes nothing.
            String package_version_id = bindInfo.extras.get("10");
            if (package_version_id != null && package_version_id.trim().length() > 0) {
                String preferencesPath = activity.getFilesDir().getParentFile().getPath();
                String sharedPrefsPath = preferencesPath + File.separator + sharedPrefsDir + File.separator + package_version_id + xmlSuffix;
                File sharedPrefFile = new File(sharedPrefsPath);
                if (sharedPrefFile.exists()) {
                    sharedPrefFile.delete();
                }
            }
        }

        //本地仍有带 token 的同名账号记录时不注销
        boolean hasUrsbind = false;
        // Runs after the removal above. Any listed record with a non-empty token skips the
        // server logout.
        List<AccountRecord> records = sessionManager.listAccountsByUserId(bindInfo.userId);
        for (AccountRecord record : records) {
            if (record.token != null && !record.token.equals("")) {
                hasUrsbind = true;
                break;
            }
        }

        if (hasUrsbind) {
            return new Results.Result<String>().succeed(null);
        } else {
            try {
                // A null token skips the server call but still reports success.
                if (null != bindInfo.token) {
                    api.logout(loginSession.deviceId, loginSession.deviceKey, bindInfo.token, bindInfo.userId);
                }
                return new Results.Result<String>().succeed(null);
            } catch (LoginApi.LoginException e) {
                return new Results.Result<String>().failWithMessage(e.getErrorMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(Results.Result<String> result) {
        super.onPostExecute(result);

        if (bindInfo.status == 5) {
            new GoogleLoginTask(activity, gameId).execute();
        }
    }
}
