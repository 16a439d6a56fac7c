/*
 * Routes work either to the Android main thread or to one background pool that every caller
 * shares. UI work runs inline when the caller is already on the main Looper. Otherwise it is
 * posted through a single Handler, so posted tasks run in that Handler's queue order.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: the UI thread and one shared background pool.
 */
public final class MRGSThreadUtil {
    /**
     * A cached pool reuses idle threads and adds new ones on demand, so background tasks never
     * wait behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private MRGSThreadUtil() {
    }

    /**
     * Runs at once when already on the UI thread, else posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            UI_HANDLER.post(runnable);
        }
    }

    public static void invokeInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static boolean isMainThread() {
        // A thread that never prepared a Looper gets null here and so never counts as main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
