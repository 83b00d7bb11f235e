/*
 * Applies the SDK's screen-orientation setting to an activity and decides which login options are
 * available. applyScreenOrientation maps the SDK constant to an ActivityInfo value. It requests
 * that value only when the window theme is not translucent, swipe-to-dismiss or floating, reading
 * those flags through reflection on the platform's internal styleable class. Each login helper
 * takes its bit from the caller's flags when there is no config or the config asks for defaults,
 * and otherwise uses the config's own switch. It then also requires the matching SDK class and,
 * for some options, a minimum API level or a client id in meta-data.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.widget.CryptoUtil;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;

public class OrientationUtils {

    /**
     * 将屏幕方向转成安卓系统常量
     *
     * @param orientation 屏幕方向
     * @return 安卓系统常量
     * @throws InvalidParameterException 不支持此屏幕方向
     */
    @SuppressLint("InlinedApi")
    private static int toRequestedOrientation(int orientation) throws InvalidParameterException {
        // Sensor landscape and reverse landscape need API 9; older devices fall back to plain
        // landscape. Unknown values throw, and applyScreenOrientation logs and ignores that.
        switch (orientation) {
            case MpayApi.ScreenOrientation_Auto:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            case MpayApi.ScreenOrientation_Portrait:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case MpayApi.ScreenOrientation_Landscape:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case MpayApi.ScreenOrientation_Sensor_Landscape:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case MpayApi.ScreenOrientation_Reverse_Landscape:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            default:
                throw new InvalidParameterException();
        }
    }

    public static void applyScreenOrientation(Activity activity, int orientation) {
        // Starts false, so any reflection failure, such as a missing class or field, still leaves
        // the orientation requested as usual.
        boolean translucent = false;
        //判断当前窗口主题是否透明或浮动
        try {
            // The internal styleable holds the Window attribute array and each attribute's index
            // in it. obtainStyledAttributes with that array reads the activity theme's values at
            // those indices.
            Class styleable = Class.forName("com.android.internal.R$styleable");
            Field windowField = styleable.getDeclaredField("Window");
            windowField.setAccessible(true);
            int[] window = (int[]) windowField.get(null);
            Field windowIsTranslucentField = styleable.getDeclaredField("Window_windowIsTranslucent");
            windowIsTranslucentField.setAccessible(true);
            int windowIsTranslucentIndex = (Integer) windowIsTranslucentField.get(null);
            Field windowSwipeToDismissField= styleable.getDeclaredField("Window_windowSwipeToDismiss");
            windowSwipeToDismissField.setAccessible(true);
            int windowSwipeToDismissIndex = (Integer) windowSwipeToDismissField.get(null);
            Field windowIsFloatingField= styleable.getDeclaredField("Window_windowIsFloating");
            windowIsFloatingField.setAccessible(true);
            int windowIsFloatingIndex = (Integer) windowIsFloatingField.get(null);
            TypedArray typedArray = activity.obtainStyledAttributes(window);
            translucent = typedArray.getBoolean(windowIsTranslucentIndex, false);
            translucent = translucent || typedArray.getBoolean(windowSwipeToDismissIndex, false);
            translucent = translucent || typedArray.getBoolean(windowIsFloatingIndex, false);
            // recycle returns the TypedArray to the framework, so it must not be read afterwards.
            typedArray.recycle();
        }catch (ClassNotFoundException e) {
            DebugLog.logError(e);
        } catch (NoSuchFieldException e) {
            DebugLog.logError(e);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        // Translucent or floating windows keep their current orientation. setRequestedOrientation
        // can throw IllegalStateException for such activities on some platform versions, which is
        // also caught below.
        if(!translucent) {
            try {
                activity.setRequestedOrientation(toRequestedOrientation(orientation));
            } catch (InvalidParameterException e) {
                DebugLog.logError(e);
            }catch (IllegalStateException e){
                DebugLog.logError(e);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }


    public static boolean isGuestLoginEnabled(Integer flags, ConfigInfo configInfo) {
        boolean enabled = true;

        // With no config, flags carrying the guest bit return true and flags of 0 return false. A
        // config without useDefaultFlags overrides the flags either way.
        if(null == configInfo || configInfo.useDefaultFlags) {
            enabled = (flags & MpayApi.LoginOptionCodes_GUEST) != 0;
        } else {
            enabled = configInfo.guestLoginEnabled;
        }
        return enabled;
    }

    public static Boolean isFacebookLoginEnabled(Integer flags, ConfigInfo configInfo) {
        boolean enabled = true;

        if(null == configInfo || configInfo.useDefaultFlags) {
            enabled = (flags & MpayApi.LoginOptionCodes_FACEBOOK) != 0;
        } else {
            enabled = configInfo.facebookLoginEnabled;
        }
        // The SDK must also be present, so a true flag or config switch still yields false without
        // it.
        return enabled && isFacebookSdkAvailable();
    }

    /**
     * Requires API 15 or later and the named SDK class on the classpath. Class.forName serves only
     * as a presence check, and its failure is the false case.
     */
    private static boolean isFacebookSdkAvailable() {
        boolean enabled = true;
        enabled = enabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        try {
            Class.forName("com.facebook.FacebookSdkVersion");
        }
        catch (ClassNotFoundException e) {
            enabled = false;
        }
        return enabled;
    }

    public static Boolean isTwitterLoginEnabled(Integer flags, ConfigInfo configInfo) {
        boolean enabled = true;

        if(null == configInfo || configInfo.useDefaultFlags) {
            enabled = (flags & MpayApi.LoginOptionCodes_TWITTER) != 0;
        } else {
            enabled = configInfo.twitterLoginEnabled;
        }
        return enabled && isTwitterSdkAvailable();
    }

    private static boolean isTwitterSdkAvailable() {
        boolean enabled = true;
        // Same presence test as the previous SDK check, but only API 9 is required.
        enabled = enabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
        try {
            Class.forName("com.twitter.sdk.android.core.identity.TwitterAuthClient");
        }
        catch (ClassNotFoundException e) {
            enabled = false;
        }
        return enabled;
    }

    public static Boolean isGoogleLoginEnabled(Activity activity, Integer flags, ConfigInfo configInfo) {
        boolean enabled;
        if(null == configInfo || configInfo.useDefaultFlags) {
            enabled = (flags & MpayApi.LoginOptionCodes_GOOGLE) != 0;
        } else {
            enabled = configInfo.googleLoginEnabled;
        }
        // Google login also needs a non-empty web client id in the app's meta-data.
        return enabled && isGoogleSdkAvailable() && hasWebClientId(activity);
    }

    private static boolean isGoogleSdkAvailable() {
        boolean enabled = true;
        enabled = enabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
        try {
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
        }
        catch (ClassNotFoundException e) {
            enabled = false;
        }
        return enabled;
    }

    private static boolean hasWebClientId(Activity activity){
        // Reads the meta-data key through CryptoUtil.getMetaData; null and empty both count as
        // missing.
        String webClientId = CryptoUtil.getMetaData(activity, "com.netease.mpay.int.WEB_CLIENT_ID");
        return !TextUtils.isEmpty(webClientId);
    }

}
