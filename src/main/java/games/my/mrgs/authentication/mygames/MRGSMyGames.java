/*
 * The public face of MyGames sign-in. Every call to getInstance returns the one MyGamesWrapper
 * built when the class loads, and the abstract setters and getters let the game shape the login
 * page and choose whether a cached session is used.
 */
package games.my.mrgs.authentication.mygames;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

import java.util.List;

/**
 * Sign-in with a MyGames account.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {
    /**
     * The login controller casts this same object back to MyGamesWrapper to read the host, so
     * getInstance must keep returning that type.
     */
    private static final MyGamesWrapper INSTANCE = new MyGamesWrapper();

    public static MRGSMyGames getInstance() {
        return INSTANCE;
    }

    /**
     * The networks the login page does not offer for signing up.
     */
    public abstract void setExcludedNetworks(List<String> networks);

    /**
     * The network the login page shows first.
     */
    public abstract void setPrimaryNetwork(String network);

    public abstract void setHideBrandOccurrences(boolean value);

    public abstract boolean shouldHideBrandOccurrences();

    public abstract void setIgnoreCachedSession(boolean value);

    public abstract boolean shouldIgnoreCachedSession();
}
