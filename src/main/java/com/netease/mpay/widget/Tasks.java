package com.netease.mpay.widget;

import android.os.Handler;
import android.os.Looper;

public class Tasks {

    /**
     * Runs onTick on the main thread from its creation on, each time after getNextDelay ms, until
     * isDone.
     */
    public static abstract class RepeatingTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public RepeatingTask() {
            handler.post(this);
        }

        @Override
        public final void run() {
            if (isDone()) {
                return;
            }
            onTick();
            handler.postDelayed(this, getNextDelay());
        }

        protected abstract long getNextDelay();

        protected abstract boolean isDone();

        protected abstract void onTick();
    }
}
