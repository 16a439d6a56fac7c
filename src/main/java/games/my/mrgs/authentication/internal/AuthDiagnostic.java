/*
 * Gathers the state of the MyGames sign-in for the integration report: the params set through
 * setParams, whether initialization finished, and whether the client id was accepted, read from an
 * integration result map. getIntegrationResult renders these as an indented text block, and
 * getRecommendations turns an unknown or failed client id check into advice for the developer.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class AuthDiagnostic extends DiagnosticInfo {

    static final String J_MY_GAMES_CLIENT_ID_INVALID = "invalid_mygames_client_id";

    private static final String TAG = "MRGSAuthentication";

    private MRGSMyGamesAuthParams myGamesParams;
    /**
     * Tri-state: null until an integration result with a Boolean or Integer flag arrives.
     */
    private Boolean isMyGamesClientIdValid;
    private boolean isMyGamesInitialized;

    private AuthDiagnostic() {
    }

    /**
     * The "invalid" flag may arrive as a Boolean, where true means invalid, or as an Integer, where
     * 0 means valid. Any other type leaves the flag unchanged; null means the check has not
     * finished.
     */
    void onIntegrationResult(MRGSMap map) {
        final Object object = map.get(J_MY_GAMES_CLIENT_ID_INVALID, null);
        if (object instanceof Boolean) {
            isMyGamesClientIdValid = !(Boolean) object;
        }else if (object instanceof Integer) {
            // Reads the value again with a default of 0; a flag of 0 sets valid to true, and 1
            // sets it to false.
            isMyGamesClientIdValid = (int) map.get(J_MY_GAMES_CLIENT_ID_INVALID, 0) == 0;
        }
    }

    @Override
    public String getIntegrationResult() {
        StringBuilder sb = new StringBuilder("{\n\t\tisEnabled: ")
                .append(myGamesParams != null)
                .append("\n\t\tisInitialized: ")
                .append(isMyGamesInitialized)
                .append("\n\t\tisMyGamesClientIdValid: ")
                .append(isMyGamesClientIdValid != null ? isMyGamesClientIdValid : "unknown")
                .append("\n\t}");
        // The outer isEnabled is always true, while the inner one reflects whether MyGames params
        // were set.
        return TAG + "{\n\tisEnabled: true\n\tMRGSMyGames: "
                + sb.toString()
                + "\n}";
    }

    @Override
    public String getRecommendations() {
        // This null check must come first, because the next statement unboxes
        // isMyGamesClientIdValid and would throw NullPointerException on null.
        if (myGamesParams != null && isMyGamesClientIdValid == null) {
            return "MRGSMyGames: Couldn't validate client id. Make sure you have a stable internet connection and try aging.\n";
        }

        // Returns an empty string when MyGames is not configured or its client id was confirmed
        // valid.
        return myGamesParams != null && !isMyGamesClientIdValid
            ? "MyGames client id is incorrect. Please get valid one at mrgs.my.games in app setting view in integrations section.\n"
            : "";
    }

    @Override
    public String getSettingsInfo() {
        return myGamesParams != null ? myGamesParams.toString() : "";
    }

    @Override
    public boolean hasSettings() {
        return myGamesParams != null;
    }

    public void myGamesInitialized() {
        isMyGamesInitialized = true;
    }

    public void setParams(MRGSMyGamesAuthParams params) {
        myGamesParams = params;
    }
}
