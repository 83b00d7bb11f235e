package com.netease.unisdk.gmbridge5.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Background work on a thread pool; UI work on the main thread. */
public class TaskExecutor {

    private static ThreadPoolExecutor sExecutor;
    private static Handler sUiHandler;

    /** Builds the pool unless a running one is there; keepAlive is in seconds. */
    public static synchronized void init(int core, int max, int keepAlive) {
        if (sUiHandler == null) {
            sUiHandler = new Handler(Looper.getMainLooper());
        }
        if (sExecutor == null || sExecutor.isShutdown()) {
            sExecutor = new ThreadPoolExecutor(core, max, keepAlive, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
    }

    public static void executeTask(Runnable task) {
        sExecutor.execute(task);
    }

    /** Runs the task at once when called on the UI thread, else posts it there. */
    public static void runTaskOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sUiHandler.post(task);
        }
    }

    public static synchronized void shutdown() {
        if (sExecutor != null) {
            sExecutor.shutdown();
        }
    }
}
