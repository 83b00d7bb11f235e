/*
 * Puts a view in an overlay window above other apps for SHOW_MS, then removes it. The view and its
 * window size come from the WindowContent set by setCallback before flush.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows a WindowContent for a few seconds in a system overlay window, above other apps.
 */
public class SystemOverlay {
    private static final long SHOW_MS = 3000;

    private final WindowManager windowManager;
    private WindowContent content;

    public SystemOverlay(Activity activity) {
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void setCallback(WindowContent content) {
        this.content = content;
    }

    /**
     * Adds the content's view, then removes it after SHOW_MS.
     */
    public void flush() {
        // With no content set, flush does nothing.
        if (content == null) {
            return;
        }
        final View view = content.getView();
        // The window takes neither focus nor touches, so keys and taps still reach whatever lies
        // beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(content.getWidth(), content.getHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(view, params);
        // Removal is bound to this view, so a later setCallback or flush does not change what is
        // removed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(view);
            }
        }, SHOW_MS);
    }
}
