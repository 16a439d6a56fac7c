/*
 * Stands in for the MyGames login when it has not been set up. Every call logs the same
 * not-initialized message at debug level and does no real work. Value-returning methods give fixed
 * answers: not logged in, cached session not ignored, and the "mygames" id. The brand-hiding flag
 * is the one exception, since it is remembered and returned. Callback-based methods never invoke
 * their callback, apart from the logged-in query.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class MyGamesFake extends MRGSMyGames {
    /**
     * Logged at debug level by every overridden method here, directly or through isLoggedIn(), so
     * each use before setup leaves a trace.
     */
    private static final String ERROR_MESSAGE = "MRGSMyGames wasn't initialized.";

    /**
     * The only setting this placeholder keeps: setHideBrandOccurrences stores it and
     * shouldHideBrandOccurrences returns it, so a value set here can be read back.
     */
    private boolean shouldHideBrandOccurrences = false;

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // The callback is never invoked, so a caller waiting on a token gets no answer from this
        // placeholder.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Same id as MyGamesImpl returns, so code keyed on the network name behaves alike before
        // and after setup.
        return "mygames";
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

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        // Answers at once with false and no error, and logs through isLoggedIn(); this is the only
        // callback this placeholder calls.
        callback.accept(isLoggedIn(), null);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        return false;
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        // No login screen is shown and the login callback is not called; the same holds for the
        // other login overloads.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> mode, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> mode, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setExcludedNetworks(List<String> values) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setHideBrandOccurrences(boolean value) {
        MRGSLog.function();
        // Stored before the log line, so the value is kept even though everything else about this
        // call is a no-op.
        shouldHideBrandOccurrences = value;
        printInitializationProblem();
    }

    @Override
    public void setIgnoreCachedSession(boolean value) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setPrimaryNetwork(String network) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        printInitializationProblem();
        return shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        printInitializationProblem();
        // Always false here, because setIgnoreCachedSession does not store its value.
        return false;
    }
}
