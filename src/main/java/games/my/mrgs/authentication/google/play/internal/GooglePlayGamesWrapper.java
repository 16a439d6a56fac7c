/*
 * Stands behind MRGSGooglePlayGames.getInstance, so the object handed out never changes while its
 * behavior does: every method is a one-line forward to the current base. The base starts as
 * GooglePlayGamesFake and is replaced through setBase when the module installs its implementation.
 * Each call reads base once, at the moment it is made.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Forwards every call to the implementation the module installed; until then, to the fake.
 */
public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames {
    /**
     * volatile, so a base set on one thread is seen by calls on other threads without locking.
     */
    private volatile MRGSGooglePlayGames base = new GooglePlayGamesFake();

    public void setBase(MRGSGooglePlayGames base) {
        // Checked for null, since every forward below dereferences base without a check.
        this.base = Preconditions.checkNotNull(base, "base cannot be null");
    }

    @Override
    public MRGSAchievements getAchievements() {
        // Returns the object of whichever base is current now; an object fetched before setBase
        // keeps belonging to the old base.
        return base.getAchievements();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        base.login(permissions, callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(Activity activity, List<String> permissions, MRGSLoginCallback callback) {
        base.login(activity, permissions, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        base.isLoggedIn(callback);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        // The listener is registered on the current base only and is not carried over if setBase
        // later installs another base.
        base.setOnExternalLogoutListener(listener);
    }
}
