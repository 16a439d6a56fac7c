/*
 * Records which IronSource integration events have happened in this process. It keeps three flags
 * that start false and are only ever switched to true by the three event methods.
 * getIntegrationResult renders them as a tab-indented text block.
 */
package games.my.mrgs.ironsource.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

final class IronSourceDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSIronSource";

    private boolean isImpressionReceived;
    private boolean isLoadedAdReceived;
    private boolean isSegmentsReportingEnabled;

    private IronSourceDiagnostic() {
        isImpressionReceived = false;
        isLoadedAdReceived = false;
        isSegmentsReportingEnabled = false;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is always printed as the literal true; the other lines show the live flags.
        // For example, after only impressionReceived() the block lists isImpressionReceived: true
        // and the other two as false.
        return TAG + "{" + "\n\t" +
                "isEnabled: true" + "\n\t" +
                "isImpressionReceived: " + isImpressionReceived + "\n\t" +
                "isLoadedAdReceived: " + isLoadedAdReceived + "\n\t" +
                "isSegmentsReportingEnabled: " + isSegmentsReportingEnabled + "\n" +
                "}";
    }

    public void impressionReceived() {
        isImpressionReceived = true;
    }

    public void loadedAdReceived() {
        isLoadedAdReceived = true;
    }

    public void segmentsReportingEnabled() {
        isSegmentsReportingEnabled = true;
    }
}
