/*
 * Holds the one HTTP client for the SDK's backend and runs its requests off the calling thread.
 * The shared client passes each request through host swapping and then logging before it goes to
 * the network, and requestAsync hands the outcome to a Callback on the background thread.
 */
package games.my.mrgs.internal;

import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Requests to the SDK's own backend: they follow the host the HostProvider chose.
 */
public final class TransferManager {
    /**
     * Interceptors run in the order they are added, so the logging interceptor sees and logs the
     * request as HostSwapInterceptor passes it on.
     */
    private static final RestClient CLIENT = new RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new HostSwapInterceptor())
            .addInterceptor(new HttpLoggingInterceptor())
            .build();

    private TransferManager() {
    }

    public static RestClient client() {
        return CLIENT;
    }

    /**
     * Runs the request on a background thread; every answer, whatever its code, goes to onResponse.
     */
    public static void requestAsync(final HttpRequest request, final Callback callback) {
        final Call call = CLIENT.newCall(request);
        // The Callback runs on this background thread, not the caller's, so callers must switch
        // threads before touching UI.
        MRGSThreadUtil.invokeInBackground(() -> {
            final HttpResponse response;
            try {
                response = call.execute();
            } catch (IOException e) {
                // Only an IOException counts as a failure; a missing network comes back as a
                // response with code 0 and goes to onResponse.
                callback.onFailure(call, e);
                return;
            }
            callback.onResponse(call, response);
        });
    }
}
