/*
 * Shares one main-thread Handler for delayed UI work and one fixed pool of eight threads for
 * background tasks; both are created when the class loads.
 */
package app.util.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThreadUtils {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ExecutorService threadPool = Executors.newFixedThreadPool(8);


    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
