/*
 * Checks that a DNS failure on the main host moves the shared HostProvider to the fallback host,
 * stores that choice in user defaults, and makes the interceptor rewrite later API and site URLs
 * onto that host. Network plays the interceptor's chain. It records every URL it is asked to fetch
 * and fails any host in the main domain. The first call must therefore throw, and every later call
 * must arrive already rewritten.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HostSwapInterceptorTest {

    /** The network: the main host does not resolve. */
    private static final class Network implements Interceptor.Chain {
        /**
         * Every URL proceed received, in order. The asserts below require exactly one, already
         * rewritten.
         */
        final List<String> urls = new ArrayList<>();
        private final HttpRequest request;

        Network(String url) {
            request = new HttpRequest.Builder().url(url).get().build();
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws UnknownHostException {
            urls.add(request.url().toString());
            // The substring match fails both the api host and the site host of the main domain, so
            // any unrewritten request throws here.
            if (request.url().getHost().contains("my.games")) {
                throw new UnknownHostException(request.url().getHost());
            }
            return new HttpResponse(200, "OK", "{}");
        }
    }

    @Test
    public void aDnsFailureMovesLaterRequestsToTheFallbackHost() throws Exception {
        AppRun.start();
        final HostProvider provider = new HostProvider();
        final Interceptor interceptor = new HostSwapInterceptor(provider);
        try {
            interceptor.intercept(new Network("https://mrgs-api.my.games/api/v1/transfer?action=a"));
            fail("the failing request still fails");
        } catch (UnknownHostException expected) {
            // reported, then rethrown
        }
        // Once the failure has been seen, the provider in memory and the stored user default both
        // name the fallback host.
        assertEquals("mrgs.mg-inf.com", provider.getCurrentHost());
        assertEquals("mrgs.mg-inf.com", MRGS.getUserDefaults("hostProvider.currentHost", ""));

        final Network api = new Network("https://mrgs-api.my.games/api/v1/transfer?action=a");
        interceptor.intercept(api);
        final Network site = new Network("https://mrgs.my.games/pages/agreement");
        interceptor.intercept(site);
        // Each request reached the network once, with only its host changed and its path and query
        // kept.
        assertEquals(List.of("https://mrgs-api.mg-inf.com/api/v1/transfer?action=a"), api.urls);
        assertEquals(List.of("https://mrgs.mg-inf.com/pages/agreement"), site.urls);
        // A new provider reads the stored host, so the switch outlives the provider instance that
        // made it.
        assertEquals("mrgs.mg-inf.com", new HostProvider().getCurrentHost());
    }
}
