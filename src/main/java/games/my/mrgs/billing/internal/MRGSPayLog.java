/*
 * Buffers payment events in one process-wide list and sends them in batches. Each log call writes
 * to the debug log and appends a "tag: message" line. sendToServer takes every buffered line,
 * empties the buffer and queues the lines, with the given message, on the transfer manager. The
 * list is guarded by its own monitor, so logging from several threads can interleave with a send.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment log: its lines go to the backend with the next failure report, as payment
 * statistics only (their answer is not a purchase result).
 */
public final class MRGSPayLog {
    private static final MRGSPayLog INSTANCE = new MRGSPayLog();
    private final List<String> lines = new ArrayList<>();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        MRGSLog.d("MRGSPayLog " + tag + ": " + message);
        synchronized (INSTANCE.lines) {
            INSTANCE.lines.add(tag + ": " + message);
        }
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        // A null product adds "product: null" instead of failing.
        log(tag, message + ", product: " + (product != null ? product.getSku() : null));
    }

    public void sendToServer(String message) {
        final List<String> sent;
        // Copying and clearing under the same lock hands each line to exactly one batch, and lines
        // logged after this point wait for the next send.
        synchronized (lines) {
            sent = new ArrayList<>(lines);
            lines.clear();
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "BankCheckReceipt").addObject("type", "payLog"))
                .addObject("POST", new MRGSMap("message", message).addObject("log", sent))
                .addObject("SENDING_PARAMS", new MRGSMap("PAYMENT_STAT_ONLY", true)));
    }
}
