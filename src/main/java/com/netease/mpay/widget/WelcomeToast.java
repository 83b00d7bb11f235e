package com.netease.mpay.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Toast;

import com.netease.mpay.WelcomeBackView;

/**
 * The welcome-back view (login channel logo and message) as a toast at the top of the activity.
 */
public class WelcomeToast {
    private final Activity activity;
    private final Drawable logo;
    private final String message;

    public WelcomeToast(Activity activity, Drawable logo, String message) {
        this.activity = activity;
        this.logo = logo;
        this.message = message;
    }

    public void show() {
        Toast toast = new Toast(activity);
        toast.setView(new WelcomeBackView(activity, logo, message).getView());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
