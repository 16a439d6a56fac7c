/*
 * Answers the whole MRGSFacebook API without a session. Every login and data call ends in the
 * callback's onError with the same not-supported error, the logged-in checks report false, and no
 * token or user is ever returned. Nothing is stored or shared between methods, so calls may come
 * in any order and any number of times.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Facebook on the FACEBOOK_CLOUD platform, where the platform that hosts the game owns the
 * player's Facebook session. That host is not part of this app: there is no session here, and
 * every call answers so.
 */
public final class FacebookCloud extends MRGSFacebook {
    /**
     * One message for every refused call, so callers see the same kind of error whatever they
     * asked for.
     */
    private static MRGSError notAvailable() {
        return AuthErrors.notSupported("Facebook cloud session is not available in this app.");
    }

    /**
     * The synchronous token query always returns null because there is no session to take a token
     * from; the callback form below answers with the error instead.
     */
    public MRGSAccessToken getAccessToken() {
        return null;
    }

    @Override public void login(MRGSLoginCallback callback) { callback.onError(notAvailable()); }
    @Override public void login(List<String> permissions, MRGSLoginCallback callback) { callback.onError(notAvailable()); }
    @Override public void login(Activity activity, MRGSLoginCallback callback) { callback.onError(notAvailable()); }
    @Override public void login(Activity activity, List<String> permissions, MRGSLoginCallback callback) { callback.onError(notAvailable()); }
    /**
     * Only writes a log line; there is no state to clear, so calling it before or without a login
     * changes nothing.
     */
    @Override public void logout() { MRGSLog.d("FacebookCloud: no session to end"); }
    @Override public boolean isLoggedIn() { return false; }
    /**
     * Answers false with a null error: not being logged in is a normal state here, not a failure,
     * unlike the data calls, which report notAvailable.
     */
    @Override public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) { callback.accept(false, null); }
    @Override public void getCurrentUser(UserCallback callback) { callback.onError(notAvailable()); }
    @Override public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) { callback.accept(null, notAvailable()); }
    @Override public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) { callback.onError(notAvailable()); }
    @Override public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) { callback.onError(notAvailable()); }
    /**
     * The one call that answers normally, with the fixed id "facebook".
     */
    @Override public String getSocialId() { return "facebook"; }
    /**
     * The listener is dropped and never called.
     */
    @Override public void setOnExternalLogoutListener(OnExternalLogoutListener listener) { }
    @Override public void getUserWithId(String userId, UserCallback callback) { callback.onError(notAvailable()); }
    /**
     * Fails for any id list, an empty one included; the list is never read.
     */
    @Override public void getUsersWithId(List<String> userIds, MRGSSocial.FriendsCallback callback) { callback.onError(notAvailable()); }
    @Override public void getFriends(MRGSSocial.FriendsCallback callback) { callback.onError(notAvailable()); }
    @Override public void getGameRequests(MRGSSocial.GameRequestCallback callback) { callback.onError(notAvailable()); }
    @Override public void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback) { callback.onError(notAvailable()); }
    @Override public void sendGameRequest(String title, String message, boolean filtersAllUsers, MRGSSocial.GameRequestResultCallback callback) { callback.onError(notAvailable()); }
    @Override public void sendGameRequest(String title, String message, boolean filtersAllFriends, List<String> friends, MRGSSocial.GameRequestResultCallback callback) { callback.onError(notAvailable()); }
}
