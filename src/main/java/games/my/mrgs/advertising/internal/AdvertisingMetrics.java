/*
 * Queues a metrics request for the backend when a campaign's link check fails. The GET part names
 * the action, and the POST part carries the event type and the campaign id. Nothing is sent during
 * the call; the request waits in the transfer manager's buffer.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Metrics of the own advertising, sent to the backend through the transfer buffer.
 */
final class AdvertisingMetrics {
    private AdvertisingMetrics() {
    }

    static void linkCheckingError(String campaignId) {
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "metrics"))
                .addObject("POST", new MRGSMap()
                        .addObject("type", "advertising_link_error")
                        .addObject("campaignId", campaignId)));
    }
}
