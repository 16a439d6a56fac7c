/*
 * Stands in for MRGSFacebook until the Facebook module installs a real implementation, since
 * FacebookWrapper starts with an instance of it. Every override logs the call through
 * MRGSLog.function() and then a debug message saying Facebook wasn't initialized. No callback,
 * listener or consumer passed in is ever invoked. The methods that return values return fixed
 * defaults instead.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class FacebookFake extends MRGSFacebook {

    /**
     * Logged at debug level by every method through printInitializationProblem.
     */
    private static final String ERROR_MESSAGE = "MRGSFacebook wasn't initialized.";

    @Override
    public void deleteGameRequest(String id, MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * The consumer is dropped without being called, so neither a token nor an error reaches it.
     */
    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Returns the same "facebook" social id string that FacebookUtils puts on users and tokens,
     * even though nothing is initialized.
     */
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        return "facebook";
    }

    @Override
    public void getUserAvatar(MRGSUser user, int widht, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUsersWithId(List<String> userId, MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * The consumer isn't called, whereas the boolean overload below at least returns false.
     */
    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> consumer) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Returns false, so CredentialsProvider treats the user as logged out and adds no Facebook
     * credential.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        return false;
    }

    /**
     * All four login overloads only log: nothing uses the activity or scopes, and the callback is
     * never called.
     */
    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Both game request overloads ignore every argument, including the friends list, and never
     * call the result callback.
     */
    @Override
    public void sendGameRequest(String title, String message, boolean filtersAllUsers, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String title, String message, boolean filtersAllFriends, List<String> friends, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * The listener isn't kept, and FacebookWrapper.setBase doesn't carry it over, so a listener
     * set before the module installs its implementation is never called.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * One shared place for the message, so every method logs the same text.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
