// Stand-in for the Bigo Ads SDK (not served here): keeps the consent given per kind.
package sg.bigo.ads;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BigoAdSdk {
    public static final Map<ConsentOptions, Boolean> CONSENTS = new ConcurrentHashMap<>();

    private BigoAdSdk() {
    }

    /**
     * The context is ignored and the choice only lands in CONSENTS, a public map the real Bigo SDK
     * does not expose.
     */
    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        CONSENTS.put(option, consent);
    }
}
