/*
 * Reports the Facebook integration status for the diagnostic check: whether parameters were found,
 * whether initialization was marked done, and the parameter text. The module supplies the params,
 * and initialized() sets a flag that is never cleared.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

import java.util.Locale;

public final class FBDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAuthenticationFacebook";

    private boolean isFacebookInitialized;
    private MRGSFacebookAuthParams facebookParams;

    private FBDiagnostic() {

    }

    /**
     * isEnabled is true exactly when non-null params were set. Each value appears on its own
     * tab-indented line inside the tag's braces.
     */
    @Override
    public String getIntegrationResult() {
        return String.format(Locale.US,
                TAG + "{\n" +
                        "\tisEnabled: %s\n" +
                        "\tisInitialized: %s\n" +
                        "}",
                facebookParams != null,
                isFacebookInitialized);
    }

    @Override
    public String getSettingsInfo() {
        return facebookParams != null
                ? facebookParams.toString()
                : TAG + "{ empty }";
    }

    /**
     * Always true, even without params; in that case getSettingsInfo returns the tag followed by
     * "{ empty }".
     */
    @Override
    public boolean hasSettings() {
        return true;
    }

    public void initialized() {
        this.isFacebookInitialized = true;
    }

    public void setParams(MRGSFacebookAuthParams facebookParams) {
        this.facebookParams = facebookParams;
    }
}
