/*
 * Holds the MyGames authentication settings as a module parameter. The client id is fixed at
 * creation, while the host and the dev-environment flag can still be changed afterwards. Instances
 * come from init, which checks the id, and copy produces a separate object with the same three
 * values.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSMyGamesAuthParams implements MRGSModuleParams {
    private final String clientId;

    private boolean isDevEnvironment;
    String host;

    /**
     * Copies every field, so a later setHost or setDevEnvironment call on either object leaves the
     * other unchanged.
     */
    MRGSMyGamesAuthParams(MRGSMyGamesAuthParams other) {
        this.clientId = other.clientId;
        this.host = other.host;
        this.isDevEnvironment = other.isDevEnvironment;
    }

    MRGSMyGamesAuthParams(String clientId) {
        this.clientId = clientId;
    }


    /**
     * Runs the non-empty check on clientId before constructing. Host stays null and the dev flag
     * stays false until they are set.
     */
    public static MRGSMyGamesAuthParams init(String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
        return new MRGSMyGamesAuthParams(clientId);
    }

    @Override
    public MRGSMyGamesAuthParams copy() {
        return new MRGSMyGamesAuthParams(this);
    }

    public String getClientId() {
        return clientId;
    }


    public String getHost() {
        return host;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        isDevEnvironment = devEnvironment;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{" +
                "clientId='" + clientId + '\'' +
                ", host=" + host +
                ", isDevEnvironment=" + isDevEnvironment +
                '}';
    }
}
