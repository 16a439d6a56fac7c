/*
 * Thin static wrappers over android.util.Log that put every SDK message under one tag.
 * String.valueOf turns a null message into the text "null" instead of passing null to Log.
 */
package games.my.mrgs;

import android.util.Log;

/**
 * The SDK's log: every line goes to logcat under one tag.
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    /**
     * Logs the name of the method that called it.
     */
    public static void function() {
        // The first frames belong to the stack-reading calls and to this method, so index 3 is
        // taken as the caller. A trace of three frames or fewer logs nothing.
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length > 3) {
            Log.v(TAG, trace[3].getClassName() + "." + trace[3].getMethodName());
        }
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    public static void error(Throwable error) {
        // The throwable's own toString serves as the message, and its stack trace is logged after
        // it.
        Log.e(TAG, String.valueOf(error), error);
    }
}
