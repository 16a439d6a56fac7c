/*
 * Subclasses need a no-argument constructor for getDiagnosticInfo, and by default add only their
 * result line to the report.
 */
package games.my.mrgs.internal.integration;

/**
 * One module's part of the integration report.
 */
public abstract class DiagnosticInfo {

    protected DiagnosticInfo() {
    }

    public abstract String getIntegrationResult();

    public String getSettingsInfo() {
        return "";
    }

    public boolean hasSettings() {
        return false;
    }

    public String getRecommendations() {
        return "";
    }
}
