/*
 * Offers static helpers that run work on the main thread, either now or after a delay, or on one
 * shared background thread that runs submitted tasks one at a time in order.
 */
package com.elrelix.security.ad.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static void runDelayed(Runnable runnable, long delayInMillis) {
        getMainHandler()
                .postDelayed(runnable, delayInMillis);
    }
    private static synchronized Handler getMainHandler() {
        return mainHandler;
    }
    private static ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    /**
     * When already on the main thread the task runs synchronously; otherwise it is queued and runs
     * later.
     */
    public static void runOnMainThread(Runnable runnable) {

        if (isMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }

    }

    public static void runInBackground(Runnable runnable) {
        executor.submit(runnable);
    }

}
