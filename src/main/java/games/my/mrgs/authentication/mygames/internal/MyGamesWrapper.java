/*
 * Forwards every MRGSMyGames call to a delegate that starts as the do-nothing placeholder and can
 * be swapped with setBase. Callers can therefore hold one object before and after setup. Members
 * of MyGamesImpl that are not overrides are reached through an instanceof check. With any other
 * delegate they fall back to null, an empty string or no action.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Этот класс для обеспечения безопасного поведения при использовании 'MyGames.
 * #setBase(MRGSMyGames) вызывается при необходимой инициализации.
 */
public final class MyGamesWrapper extends MRGSMyGames {

    /**
     * Not final: setBase replaces it, and each forwarded call reads the current delegate at call
     * time.
     */
    private MRGSMyGames base = new MyGamesFake();

    @Nullable
    public MRGSAccessToken getAccessToken() {
        // The placeholder yields null, so null means either not set up or not logged in.
        return (base instanceof MyGamesImpl) ? ((MyGamesImpl) base).getAccessToken() : null;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @NonNull
    public String getHost() {
        // Returns an empty string rather than null when not set up, keeping the @NonNull contract.
        return (base instanceof MyGamesImpl) ? ((MyGamesImpl) base).getHost() : "";
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        base.isLoggedIn(callback);
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull List<String> mode, @NonNull MRGSLoginCallback callback) {
        base.login(activity, mode, callback);
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(@NonNull List<String> mode, @NonNull MRGSLoginCallback callback) {
        base.login(mode, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    /**
     * Устанавливает базовый социал.
     */
    public void setBase(MRGSMyGames base) {
        // Swaps the reference only; settings and listeners given to the previous delegate are not
        // copied to the new one.
        this.base = base;
    }

    @Override
    public void setExcludedNetworks(List<String> values) {
        base.setExcludedNetworks(values);
    }

    @Override
    public void setHideBrandOccurrences(boolean value) {
        base.setHideBrandOccurrences(value);
    }

    @Override
    public void setIgnoreCachedSession(boolean value) {
        base.setIgnoreCachedSession(value);
    }

    public void setLocalisationEnabled(boolean value) {
        // Ignored unless the delegate is MyGamesImpl, since the placeholder has no localization
        // setting.
        if (base instanceof MyGamesImpl) {
            ((MyGamesImpl) base).setLocalisationEnabled(value);
        }
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        // A listener set before setBase goes to the placeholder, which does not keep it.
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public void setPrimaryNetwork(String value) {
        base.setPrimaryNetwork(value);
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return base.shouldHideBrandOccurrences();
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        return base.shouldIgnoreCachedSession();
    }
}
