/*
 * Turns purchases from the store's history into metrics events queued in the transfer buffer; the
 * single instance is made when the class loads.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;

/**
 * Metrics of the app sent to the backend through the transfer buffer.
 */
public final class MetricsCenter {
    private static final MetricsCenter INSTANCE = new MetricsCenter();

    private MetricsCenter() {
    }

    public static MetricsCenter getInstance() {
        return INSTANCE;
    }

    public void addHistoryPurchaseEvent(InAppHistoryPurchase purchase) {
        // GET names the backend action and POST carries the event: type history_purchase plus the
        // purchase's product id list, token and time, each passed unchanged.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "metrics"))
                .addObject("POST", new MRGSMap()
                        .addObject("type", "history_purchase")
                        .addObject("productIds", purchase.getProductIds())
                        .addObject("purchaseToken", purchase.getPurchaseToken())
                        .addObject("purchaseTime", purchase.getPurchaseTime())));
    }
}
