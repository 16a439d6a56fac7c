/*
 * Stands in for Play Games when the module was not initialized. Each override logs the function
 * call and a debug message about the missing initialization, and does nothing else. Callbacks
 * passed in are never invoked, so callers of login, token, user, avatar or login-state requests
 * get no reply. Methods that return a value give null for achievements and leaderboards, false for
 * isLoggedIn, and the fixed social id.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class GooglePlayGamesFake extends MRGSGooglePlayGames {

    private static final String ERROR_MESSAGE = "MRGSGoogleGames wasn't initialized.";

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();

        printInitializationProblem();
        return null;
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();

        printInitializationProblem();
        return null;
    }

    /**
     * Returns the same id GoogleGamesAchievement reports, so the social id can still be read
     * without initialization.
     */
    @Override
    public String getSocialId() {
        MRGSLog.function();

        printInitializationProblem();
        return "google_play_games";
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    /**
     * The callback is dropped. Only the boolean overload below gives an answer, which is false.
     */
    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        printInitializationProblem();
        return false;
    }

    /**
     * Every login overload ignores its activity, permissions and callback, so no login result
     * arrives.
     */
    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();

        printInitializationProblem();
    }

    /**
     * The listener is not stored, so it is never told about an external logout.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
        MRGSLog.function();

        printInitializationProblem();
    }
}
