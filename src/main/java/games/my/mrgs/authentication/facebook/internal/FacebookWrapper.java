/*
 * Gives MRGSFacebook callers one stable object whose implementation can be swapped at run time. It
 * starts with a FacebookFake, which only logs, and the authentication module later calls setBase
 * with a cloud or mobile implementation. Each MRGSFacebook method forwards unchanged to whichever
 * base is current at call time. CredentialsProvider and the module both cast the shared
 * MRGSFacebook instance to this class.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCloud;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class FacebookWrapper extends MRGSFacebook {

    /**
     * Set to the fake at construction and replaced only through setBase.
     */
    private MRGSFacebook base;

    public FacebookWrapper() {
        this.base = new FacebookFake();
    }

    @Override
    public void deleteGameRequest(String id, MRGSSocial.GameRequestDeleteCallback callback) {
        base.deleteGameRequest(id, callback);
    }


    /**
     * Synchronous token lookup that sits outside the MRGSFacebook API. It asks only a cloud or
     * mobile implementation and returns null for the fake or any other base, for example before
     * the module's init has run.
     */
    public MRGSAccessToken getAccessToken() {
        if (base instanceof FacebookCloud) {
            return ((FacebookCloud) base).getAccessToken();
        } else if (base instanceof FacebookMobile) {
            return ((FacebookMobile) base).getAccessToken();
        } else {
            return null;
        }
    }

    /**
     * The asynchronous counterpart. With the fake installed, the consumer is never called, unlike
     * the null returned above.
     */
    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        base.getFriends(callback);
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        base.getGameRequests(callback);
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int widht, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, widht, height, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        base.getUserWithId(userId, callback);
    }

    @Override
    public void getUsersWithId(List<String> userId, MRGSSocial.FriendsCallback callback) {
        base.getUsersWithId(userId, callback);
    }

    /**
     * The base is read on every call, so a check made after setBase reaches the real
     * implementation even through a reference obtained earlier.
     */
    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> consumer) {
        base.isLoggedIn(consumer);
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        base.login(activity, scopes, callback);
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public void sendGameRequest(String title, String message, boolean filtersAllUsers, MRGSSocial.GameRequestResultCallback callback) {
        base.sendGameRequest(title, message, filtersAllUsers, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean filtersAllFriends, List<String> friends, MRGSSocial.GameRequestResultCallback callback) {
        base.sendGameRequest(title, message, filtersAllFriends, friends, callback);
    }

    /**
     * State already held by the old base, such as a logout listener, stays with the old object and
     * is not moved to the new one.
     */
    public void setBase(MRGSFacebook facebook) {
        this.base = facebook;
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }
}
