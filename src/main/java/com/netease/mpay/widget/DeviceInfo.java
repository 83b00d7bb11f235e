package com.netease.mpay.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Ids of this device and the key of the records stored on it.
 */
public class DeviceInfo {
    private static final String PREFS = "com.netease.mpay.widget.device";

    /**
     * A random id made once and kept in the app's preferences.
     */
    static synchronized String storedId(Context context, String name) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(name, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(name, id).commit();
        }
        return id;
    }

    /**
     * The system's Android id, or a kept random id where the system gives none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? storedId(context, "device_id") : id;
    }

    /**
     * The 16-byte AES key of the stored records: the same on every run of this app on this device.
     */
    public static byte[] getDeviceKey(Context context) {
        return CryptoUtil.digest((getDeviceId(context) + context.getPackageName()).getBytes());
    }
}
