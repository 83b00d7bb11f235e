package com.netease.mpay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Keeps, per game id, the guest udid last used on this device in a file on external storage, so a
 * later guest login (after the app's own data is gone) reuses the same guest account.
 */
public class SdcardAccountStore {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static class AccountInfo {
        public String gameId;
        public String udid;
    }

    private File file;

    public SdcardAccountStore(Context context) {
        file = new File(new File(Environment.getExternalStorageDirectory(), "netease_mpay"), "accounts.json");
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when external storage is mounted and the app may write to it.
     */
    public static boolean isEnabled(Context context) {
        return isSdcardAvailable() && context.checkCallingOrSelfPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private JSONObject read() {
        if (!file.isFile()) {
            return new JSONObject();
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new JSONObject(new String(data, 0, n, UTF8));
        } catch (IOException | JSONException e) {
            DebugLog.logError(e);
            return new JSONObject();
        }
    }

    /**
     * The stored record of the game, or null when there is none.
     */
    public AccountInfo getAccount(String gameId) {
        String udid = read().optString(gameId, null);
        if (udid == null) {
            return null;
        }
        AccountInfo info = new AccountInfo();
        info.gameId = gameId;
        info.udid = udid;
        return info;
    }

    public void saveAccount(AccountInfo info) {
        JSONObject all = read();
        try {
            all.put(info.gameId, info.udid);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(all.toString().getBytes(UTF8));
            }
        } catch (IOException | JSONException e) {
            DebugLog.logError(e);
        }
    }
}
