/*
 * Abstract public face of the Facebook network, adding user lookups by id, friends and game
 * requests to the common sign-in contract. One FacebookWrapper is created when the class loads,
 * and getInstance always returns that same object. Every added call is asynchronous and answers
 * through a callback from MRGSSocial or MRGSAuthentication.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

import java.util.List;

/**
 * Sign-in with Facebook, with the player's friends and game requests.
 */
public abstract class MRGSFacebook implements MRGSAuthentication {
    /**
     * Created in the static initializer, so the wrapper exists before the first getInstance call.
     */
    private static final FacebookWrapper INSTANCE = new FacebookWrapper();

    public static MRGSFacebook getInstance() {
        return INSTANCE;
    }

    public abstract void getUserWithId(String userId, UserCallback callback);

    public abstract void getUsersWithId(List<String> userIds, MRGSSocial.FriendsCallback callback);

    public abstract void getFriends(MRGSSocial.FriendsCallback callback);

    public abstract void getGameRequests(MRGSSocial.GameRequestCallback callback);

    public abstract void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback);

    public abstract void sendGameRequest(String title, String message, boolean filtersAllUsers,
                                         MRGSSocial.GameRequestResultCallback callback);

    public abstract void sendGameRequest(String title, String message, boolean filtersAllFriends, List<String> friends,
                                         MRGSSocial.GameRequestResultCallback callback);
}
