/*
 * Integration report for the advertising module. Its text is fixed and always reports the module
 * as enabled.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Integration-check record for this module.
 */
final class AdsDiagnostic extends DiagnosticInfo {
    private AdsDiagnostic() {
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSAdvertising{\n\tisEnabled: true\n}";
    }
}
