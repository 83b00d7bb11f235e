package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.netease.mpay.MpayCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runtime permissions: asks through MpayCompatActivity, which reports to the callback.
 */
public class PermissionChecker {

    /**
     * Asks for the wanted permissions less the removed ones; with none left the callback hears
     * granted.
     */
    public static void checkPermissions(Activity activity, String[] wanted, String[] removed,
            MpayCompatActivity.PermissionCallback callback) {
        ArrayList<String> permissions = new ArrayList<String>();
        if (wanted != null) {
            permissions.addAll(Arrays.asList(wanted));
        }
        if (removed != null) {
            permissions.removeAll(Arrays.asList(removed));
        }
        MpayCompatActivity.start(activity, permissions, callback);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
