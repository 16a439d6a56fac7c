/*
 * Lets a chain of handlers step between RestClient.newCall and the network.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * Sees each request of a {@link RestClient} and may change it, repeat it or answer it.
 */
public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        /**
         * Hands the request to the next interceptor, or to the network; may be called again.
         */
        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
