package com.netease.mpay.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Window set-up of the web pages, called right after their setContentView.
 */
public class ScreenUtil {

    /**
     * The page fills the screen and shrinks above the soft keyboard, so the page's inputs stay
     * visible.
     */
    public static void setup(Activity activity) {
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
