/*
 * Queues ad events in the transfer buffer under the trackAdEvent action; ad revenue is one such
 * event with a fixed name. The single instance is made when the class loads.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.Map;

/**
 * Ad revenue and ad events, sent to the backend through the transfer buffer.
 */
public final class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void trackAdRevenue(String network, String source, String currency, double revenue, Map<String, String> params) {
        // trackAdRevenue(n, s, c, 0.5, p) sends the same entry as trackAdEvent("ad_revenue", n, s,
        // c, 0.5, p).
        trackAdEvent("ad_revenue", network, source, currency, revenue, params);
    }

    public void trackAdEvent(String eventName, String network, String source, String currency, double revenue, Map<String, String> params) {
        // All six fields go into POST on every call, whatever their values.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "trackAdEvent"))
                .addObject("POST", new MRGSMap()
                        .addObject("name", eventName)
                        .addObject("network", network)
                        .addObject("source", source)
                        .addObject("currency", currency)
                        .addObject("revenue", revenue)
                        .addObject("params", params)));
    }
}
