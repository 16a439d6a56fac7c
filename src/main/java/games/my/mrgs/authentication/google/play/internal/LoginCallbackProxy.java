/*
 * Sits between the Play Games user lookup and the app's login callback. Once a user is found it
 * asks the implementation for the access token, then fills Credentials with the social id, the
 * user and the token. Any error from either step ends the login through onError.
 */
package games.my.mrgs.authentication.google.play.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;

/**
 * Turns the signed-in player into credentials: the player and the server auth code as the access
 * token; the backend hears of the player before the game does.
 */
final class LoginCallbackProxy implements MRGSAuthentication.UserCallback {
    private final GooglePlayGamesImpl impl;
    private final MRGSLoginCallback callback;

    LoginCallbackProxy(GooglePlayGamesImpl impl, MRGSLoginCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onSuccess(MRGSUser user) {
        impl.getAccessToken((token, error) -> {
            // A token failure fails the whole login, even though the user was found.
            if (error != null) {
                callback.onError(error);
                return;
            }
            final Credentials credentials = new Credentials(impl.getSocialId());
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            credentials.setAccessToken(token);
            impl.sendUserInfoToMRGS(credentials);
            callback.onSuccess(credentials);
        });
    }

    @Override
    public void onError(MRGSError error) {
        // Errors from the user lookup pass through unchanged.
        callback.onError(error);
    }
}
