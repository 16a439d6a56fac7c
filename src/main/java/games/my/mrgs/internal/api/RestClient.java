/*
 * Sends requests over HttpURLConnection through a chain of interceptors. newCall captures the
 * request, and execute builds a RealChain at index 0; each proceed either hands the request to the
 * interceptor at its index, together with a chain for the next index, or sends it when no
 * interceptors are left. send checks the network first, writes any body and reads the full answer
 * before disconnecting, so an HttpResponse never holds an open connection.
 */
package games.my.mrgs.internal.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP client over the JDK's HttpURLConnection; interceptors run in the order they were added.
 */
public final class RestClient {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final List<Interceptor> interceptors;

    private RestClient(Builder builder) {
        connectTimeoutMs = (int) builder.connectTimeoutMs;
        readTimeoutMs = (int) builder.readTimeoutMs;
        // A copy is taken, so adding to the builder after build does not change this client.
        interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public Call newCall(final HttpRequest request) {
        // Every execute starts a new chain, so executing the same Call twice sends the request
        // twice.
        return () -> new RealChain(0, request).proceed(request);
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            if (index < interceptors.size()) {
                // Example with two interceptors: chain 0 calls the first interceptor with chain 1,
                // chain 1 calls the second with chain 2, and chain 2 is past the end, so it calls
                // send.
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }

    private HttpResponse send(HttpRequest request) throws IOException {
        // With no network, no connection is opened and code 0 is returned, with no body.
        if (!isNetworkAvailable()) {
            return new HttpResponse(0, "No network", null);
        }
        final HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(request.method());
            final HttpRequest.Body body = request.body();
            if (body != null) {
                // Output is enabled only when there is a body, so a GET sends none.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.content().getBytes(StandardCharsets.UTF_8));
                }
            }
            final int code = connection.getResponseCode();
            // A code of 400 or more has its body on the error stream, which may be null; the body
            // is then null too.
            final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String text = stream != null ? MRGSStreamUtils.streamToString(stream) : null;
            return new HttpResponse(code, connection.getResponseMessage(), text);
        } finally {
            // Runs after the body has been read into a string, so nothing reads from the
            // connection after it closes.
            connection.disconnect();
        }
    }

    private static boolean isNetworkAvailable() {
        final Context context = MRGService.getAppContext();
        if (context == null) {
            // With no app context, the network counts as available and the request is tried.
            return true;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager also counts as available; otherwise there must be an
        // active network that is connected.
        return manager == null || (info != null && info.isConnected());
    }

    public static final class Builder {
        /**
         * Both timeouts default to 30 seconds, the same values TransferManager sets.
         */
        private long connectTimeoutMs = TimeUnit.SECONDS.toMillis(30);
        private long readTimeoutMs = TimeUnit.SECONDS.toMillis(30);
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder() {
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            connectTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
