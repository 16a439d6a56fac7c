/*
 * Queues messages for the backend's transfer endpoint on one background thread, so they go out one
 * at a time in the order added. A message's GET map becomes the query string. Its POST map, with
 * the service's common params added, becomes the JSON body. The GET action picks the delegate that
 * hears of success or failure. A message without a GET map is still posted, with no query and a
 * null action.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The buffer of messages for the SDK's backend. A message is {"GET": {"action": ..., ...},
 * "POST": {...}, "SENDING_PARAMS": {...}}; the GET values go into the query, the POST values
 * into a JSON body, and the answer goes to the delegate registered for the action.
 */
public final class MRGSTransferManager {
    /**
     * A single thread keeps the sends in order and off the caller's thread.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(final MRGSMap message) {
        SENDER.execute(() -> send(message));
    }

    private static void send(MRGSMap message) {
        final MRGServiceImpl service = MRGServiceImpl.getInstance();
        final Object get = message.get("GET");
        // No GET map gives null, while a GET map without an action key gives the text "null"
        // through String.valueOf.
        final String action = get instanceof MRGSMap ? String.valueOf(((MRGSMap) get).get("action")) : null;
        // Looked up before the request is built, so the delegate is known even when building the
        // URL fails.
        final MRGSTransferManagerDelegate delegate = service.getTransferManagerDelegate(action);
        try {
            final Uri.Builder url = Uri.parse(service.getHost().transfer()).buildUpon();
            if (get instanceof Map) {
                // Every GET entry, the action included, becomes a query parameter, with keys and
                // values turned to text.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) get).entrySet()) {
                    url.appendQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            // The message's own POST map is changed in place on the next line, so the common
            // params also end up in the message handed to the delegate.
            final MRGSMap post = message.get("POST") instanceof MRGSMap ? (MRGSMap) message.get("POST") : new MRGSMap();
            post.putAll(service.commonParams());
            final HttpRequest request = new HttpRequest.Builder()
                    .url(url.build().toString())
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, MRGSJson.stringWithMap(post)))
                    .build();
            final HttpResponse response = TransferManager.client().newCall(request).execute();
            // An unsuccessful status is thrown so that it takes the failure path below.
            if (!response.isSuccessful()) {
                throw new IOException("code: " + response.code() + ", message: " + response.message());
            }
            if (delegate != null) {
                // Called on the sender thread, not the UI thread.
                delegate.uploadFinished(response.body(), message);
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSTransferManager: " + action + " failed: " + e);
            if (delegate != null) {
                // The message is handed over twice, once wrapped under params and once as is; a
                // null exception message becomes the text "null".
                delegate.uploadFailed(new MRGSMap("params", message), String.valueOf(e.getMessage()), message);
            }
        }
    }

    public interface MRGSTransferManagerDelegate {
        void uploadFailed(MRGSMap origRequest, String error, MRGSMap params);

        void uploadFinished(String responseBody, MRGSMap params);
    }
}
