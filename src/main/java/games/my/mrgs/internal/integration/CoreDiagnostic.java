/*
 * Reports whether the SDK has started, its app id and whether billing was switched on. The private
 * constructor means the instance comes from MRGSIntegrationCheck.getDiagnosticInfo, which calls it
 * by reflection.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;

/**
 * The core's part of the integration report.
 */
public final class CoreDiagnostic extends DiagnosticInfo {
    /**
     * Volatile because it may be set and read on different threads; nothing resets it.
     */
    private volatile boolean billingEnabled;

    private CoreDiagnostic() {
        super();
    }

    public void billingEnabled() {
        billingEnabled = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGService: " + (MRGService.getInstance().isInitialized() ? "started" : "not started")
                + ", app id: " + MRGSApplication.getInstance().getAppId()
                + ", billing: " + (billingEnabled ? "enabled" : "disabled");
    }
}
