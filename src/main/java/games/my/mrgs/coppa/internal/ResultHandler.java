/*
 * Both static methods post a single task to the UI thread, and that task walks the listener list
 * in order. The list is read when the task runs, not when it is posted, so listeners added or
 * removed in between are seen. sendResult builds one MRGSCOPPAShowResult and passes that same
 * object to every listener.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.List;

/**
 * Hands the one outcome of a COPPA flow to its listeners, on the UI thread.
 */
public final class ResultHandler {
    /**
     * Held by reference and not copied, so whoever built the handler can still change its
     * contents.
     */
    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        this.listeners = listeners;
    }

    public static void sendResult(ResultHandler handler, MRGSCOPPAShowResult.Reason reason) {
        final MRGSCOPPAShowResult result = new MRGSCOPPAShowResult(reason);
        MRGSThreadUtil.runOnUiThread(() -> {
            for (MRGSCOPPA.OnShowResultListener listener : handler.listeners) {
                listener.onResult(result);
            }
        });
    }

    public static void sendError(ResultHandler handler, MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> {
            for (MRGSCOPPA.OnShowResultListener listener : handler.listeners) {
                listener.onError(error);
            }
        });
    }
}
