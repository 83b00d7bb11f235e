/*
 * Shows a short toast over the given activity; each showMessage call makes and shows a new toast.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short messages over an activity.
 */
public class ToastView {
    private final Activity activity;

    public ToastView(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
