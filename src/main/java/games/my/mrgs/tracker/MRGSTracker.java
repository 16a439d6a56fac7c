/*
 * Queues one trackEvent entry per call in the transfer buffer, holding the event's name and its
 * parameters.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.Map;

/**
 * The game's and the SDK's own events, sent to the backend through the transfer buffer.
 */
public final class MRGSTracker {
    private MRGSTracker() {
    }

    public static void trackEvent(String name, Map<String, Object> params) {
        final MRGSMap post = new MRGSMap("name", name);
        // With null params the POST holds only the name; no params key is added.
        if (params != null) {
            post.put("params", params);
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "trackEvent"))
                .addObject("POST", post));
    }
}
