package com.netease.mpay.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.netease.mpay.GlobalConfig;
import com.netease.mpay.MpayApi;

import java.util.Locale;

/**
 * Language, screen, version, network and device facts the requests carry.
 */
public class SystemUtils {

    /**
     * Sets the locale of the context's resources to the game language; AUTO (or none) keeps the
     * system's.
     */
    public static void applyLanguage(Context context, MpayApi.NeteaseMpayGameLanguage language) {
        Locale locale = (language == null || language == MpayApi.NeteaseMpayGameLanguage.AUTO) ? Locale.getDefault()
                : new Locale(language.getLanguage().toLowerCase(Locale.US), language.getRegion());
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The game language as a tag such as "en-US"; for AUTO the system language.
     */
    public static String getGameLanguageTag() {
        MpayApi.NeteaseMpayGameLanguage language = GlobalConfig.language;
        if (language == null || language == MpayApi.NeteaseMpayGameLanguage.AUTO) {
            return getSystemLanguage();
        }
        return language.getLanguage().toLowerCase(Locale.US) + "-" + language.getRegion();
    }

    /**
     * The system language as a tag such as "en-US".
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * The app's version code, or -1 when unknown.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The unique id of this install, the same on every call.
     */
    public static String getDeviceInfo(Context context) {
        return DeviceInfo.storedId(context, "unique_id");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
