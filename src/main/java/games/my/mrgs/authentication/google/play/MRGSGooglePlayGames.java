/*
 * Public entry point for Play Games sign-in. getInstance always returns the one
 * GooglePlayGamesWrapper created with this class, so callers can hold it before the module
 * installs the real implementation.
 */
package games.my.mrgs.authentication.google.play;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;

/**
 * Sign-in with Google Play Games, with its achievements and leaderboards.
 */
public abstract class MRGSGooglePlayGames implements MRGSAuthentication {
    private static final GooglePlayGamesWrapper INSTANCE = new GooglePlayGamesWrapper();

    public static MRGSGooglePlayGames getInstance() {
        return INSTANCE;
    }

    public abstract MRGSAchievements getAchievements();

    public abstract MRGSLeaderBoards getLeaderBoards();
}
