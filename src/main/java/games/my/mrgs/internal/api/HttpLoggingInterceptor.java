/*
 * Logs every request as it passes and the code it gets back.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

public final class HttpLoggingInterceptor implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        MRGSLog.vp("--> " + request);
        // If proceed throws, the second line is never logged, so a request line with no answer
        // line marks a failed request.
        final HttpResponse response = chain.proceed(request);
        MRGSLog.vp("<-- " + response.code() + " " + request.url());
        return response;
    }
}
