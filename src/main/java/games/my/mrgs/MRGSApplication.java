/*
 * Singleton that reads the app id from the parameters the service was started with, so the id
 * tracks whatever parameters MRGServiceImpl currently holds.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;

/**
 * The app as the SDK's backend knows it.
 */
public final class MRGSApplication {
    private static final MRGSApplication INSTANCE = new MRGSApplication();

    private MRGSApplication() {
    }

    public static MRGSApplication getInstance() {
        return INSTANCE;
    }

    /**
     * The app id the service was started with; null before the start.
     */
    public String getAppId() {
        final MRGServiceParams params = MRGServiceImpl.getInstance().getParams();
        return params != null ? params.getAppId() : null;
    }
}
