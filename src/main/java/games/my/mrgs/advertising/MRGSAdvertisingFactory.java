/*
 * Makes a new advert on every call. Each advert registers itself with the advertising module when
 * it is created, which is why creation fails before that module has started.
 */
package games.my.mrgs.advertising;

import games.my.mrgs.advertising.internal.MRGSAdvertImpl;

public final class MRGSAdvertisingFactory {
    private MRGSAdvertisingFactory() {
    }

    /**
     * @param isMediation true when a mediation network's adapter uses the advert
     * @throws IllegalStateException before the advertising module has started
     */
    public static MRGSAdvert createMRGSAdvertising(boolean isMediation) {
        return new MRGSAdvertImpl(isMediation);
    }
}
