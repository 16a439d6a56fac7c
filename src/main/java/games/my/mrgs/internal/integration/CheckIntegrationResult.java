/*
 * Made only in this package from the parsed response body; the map is empty rather than null when
 * the body isn't a JSON object.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The backend's answer to the check-integration request.
 */
public final class CheckIntegrationResult {
    private final MRGSMap answer;

    CheckIntegrationResult(MRGSMap answer) {
        this.answer = answer;
    }

    public MRGSMap getAnswer() {
        return answer;
    }
}
