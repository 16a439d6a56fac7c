/*
 * Records, for diagnostic output, whether Play Games params were supplied and whether
 * initialization was reported. setParams and initialized set the state that getIntegrationResult
 * and getSettingsInfo format. The module counts as enabled exactly when params are present.
 */
package games.my.mrgs.authentication.google.play.internal;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GooglePlayGamesDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAuthenticationGooglePlay";
    private boolean isGooglePlayInitialized;
    private MRGSGooglePlayGamesParams googleGamesParams;

    private GooglePlayGamesDiagnostic() {
        super();
    }

    @Override
    public String getIntegrationResult() {
        return TAG + "{" +
                "\n\tisEnabled: " + hasSettings() +
                "\n\tisInitialized: " + isGooglePlayInitialized +
                "\n}";
    }

    @Override
    public String getSettingsInfo() {
        // With no params, prints the tag with "{ empty }" instead of the params text.
        return googleGamesParams != null ? googleGamesParams.toString() : TAG + "{ empty }";
    }

    @Override
    public boolean hasSettings() {
        return googleGamesParams != null;
    }

    /**
     * Sets the flag only; nothing here resets it to false.
     */
    public void initialized() {
        isGooglePlayInitialized = true;
    }

    public void setParams(MRGSGooglePlayGamesParams params) {
        googleGamesParams = params;
    }
}
