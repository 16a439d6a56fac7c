/*
 * Defers reading the app secret to each get call, so a setUp made after construction is still seen
 * by later requests.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.internal.functions.Provider;

/**
 * The app secret as COPPA was set up with it, read when a request is made.
 */
final class AppSecretProvider implements Provider<String> {
    private final CoppaImpl coppa;

    AppSecretProvider(CoppaImpl coppa) {
        this.coppa = coppa;
    }

    @Override
    public String get() {
        // Null until setUp has been called on the CoppaImpl.
        return coppa.getAppSecret();
    }
}
