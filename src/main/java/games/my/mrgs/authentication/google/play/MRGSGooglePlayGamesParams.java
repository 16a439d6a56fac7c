/*
 * Holds the Google Play Games client id used to set up the module, checked once in init. copy()
 * returns a new instance with the same id through the copy constructor, and toString shows the id.
 */
package games.my.mrgs.authentication.google.play;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public class MRGSGooglePlayGamesParams implements MRGSModuleParams {
    private final String clientId;

    /**
     * Rejects a null or empty clientId through Preconditions before constructing, so every
     * instance made by init carries a non-empty id.
     */
    public static MRGSGooglePlayGamesParams init(
            String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
        return new MRGSGooglePlayGamesParams(clientId);
    }

    MRGSGooglePlayGamesParams(MRGSGooglePlayGamesParams params) {
        clientId = params.clientId;
    }

    MRGSGooglePlayGamesParams(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public MRGSGooglePlayGamesParams copy() {
        return new MRGSGooglePlayGamesParams(this);
    }

    /**
     * Returns GooglePlayGames's {@code clientId}.
     *
     * @return GooglePlayGames's {@code clientId}.
     */
    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "MRGSGooglePlayGamesParams{" +
                "clientId='" + clientId + '\'' +
                '}';
    }
}
