/*
 * Common contract of the sign-in networks. Login comes in four overloads that combine an optional
 * activity and an optional permission list, and all of them report through MRGSLoginCallback with
 * credentials on success. Login state can be read synchronously or through a callback that
 * receives either the value or an error. The access token is fetched the same way. The
 * external-logout listener receives the network's social id.
 */
package games.my.mrgs.authentication;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * What every sign-in network offers: log in and out, the current user, the access token, avatars.
 */
public interface MRGSAuthentication {
    void login(MRGSLoginCallback callback);

    void login(List<String> permissions, MRGSLoginCallback callback);

    void login(Activity activity, MRGSLoginCallback callback);

    void login(Activity activity, List<String> permissions, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    void isLoggedIn(BiConsumer<Boolean, MRGSError> callback);

    void getCurrentUser(UserCallback callback);

    void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    String getSocialId();

    void setOnExternalLogoutListener(OnExternalLogoutListener listener);

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    /**
     * The network ended the session itself (for example, its token could not be refreshed).
     */
    interface OnExternalLogoutListener {
        void onUserLogout(String socialId);
    }
}
