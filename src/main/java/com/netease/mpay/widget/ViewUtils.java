/*
 * Keyboard and click helpers for activities and views.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * A click listener that ignores a click coming within 500 ms of the one it last took.
     */
    public static abstract class SafeClickListener implements View.OnClickListener {
        /**
         * -1 means no click has been taken yet.
         */
        private long lastClick = -1;

        @Override
        public final void onClick(View v) {
            // Time since boot, so changes to the wall clock do not affect the gap.
            long now = SystemClock.elapsedRealtime();
            // Clicks at 1000 and 1300 ms: the second is dropped; one at 1600 passes. A dropped
            // click does not move lastClick.
            if (lastClick >= 0 && now - lastClick < 500) {
                return;
            }
            lastClick = now;
            onSafeClick(v);
        }

        protected abstract void onSafeClick(View v);
    }
}
