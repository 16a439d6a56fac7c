/*
 * Defers reading the app id to each get call, so a setUp made after construction is still seen by
 * later requests.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.internal.functions.Provider;

/**
 * The app id as COPPA was set up with it, read when a request is made.
 */
final class AppIdProvider implements Provider<String> {
    private final CoppaImpl coppa;

    AppIdProvider(CoppaImpl coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        // Null until setUp has been called on the CoppaImpl.
        return coppa.getAppId();
    }
}
