/*
 * Implements the Facebook social provider on mobile, keeping one persisted access token and
 * serving login, user, friend, avatar and game-request calls from it. The token is loaded from
 * TokenStorage at construction and replaced through setToken or resetToken, and isLoggedIn needs
 * only a present, valid token. Token refresh is coalesced: callers queue in authInfoCallbacks, the
 * first one starts a TokenRequest, and the permission update that follows releases every queued
 * caller with one shared result. Login runs as a chain of callbacks: browser login, permission
 * update, user fetch, then Credentials for the caller. Fetched users are kept in currentUser and
 * cachedUsers.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.TokenRequest;
import games.my.mrgs.authentication.facebook.internal.api.UpdatePermissions;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FacebookMobile extends MRGSFacebook {

    /**
     * Holds the app id and the permission list; login and getFriends add to that list, so
     * requested permissions add up over later logins.
     */
    private final AppSettings appSettings;
    /**
     * Built from the settings' encrypt string; setToken saves to it and resetToken clears it.
     */
    private final TokenStorage storage;

    /**
     * Empty after logout or after a rejected token; isLoggedIn also requires the token to be
     * valid, not just present.
     */
    private Optional<Token> token;
    /**
     * Filled by the first successful getCurrentUser and returned from then on without a request;
     * cleared on logout and on each login result so a new session fetches its user again.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Records an external logout that happened before any listener was set, so
     * setOnExternalLogoutListener can deliver it once later.
     */
    private boolean pendingExternalLogout;

    /**
     * Keyed by user id; filled by getUserWithId and getUsersWithId, and never cleared by logout.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    /**
     * Waiters for the refresh in progress; an empty list means no refresh is running, which is how
     * refreshToken decides who starts the request.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();

    public FacebookMobile(AppSettings settings) {
        this.appSettings = settings;
        this.storage = new TokenStorage(settings.getEncryptString());
        // The loaded token may be expired or absent; the refresh below only runs if it is present
        // and valid.
        this.token = storage.load();

        if (isLoggedIn()) {
            // Refreshes at startup with a callback that ignores the result, so a nearly expired
            // stored token is renewed early.
            refreshToken(Consumers.emptyBiConsumer());
        }

        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
    }

    private void addUsersToCache(List<MRGSUser> users) {
        for (MRGSUser user : users) {
            cachedUsers.put(user.getUserId(), user);
        }
    }

    /**
     * Keeps the order of userIds and skips ids not in the cache: for ids [a, b, c] with only a and
     * c cached the result is [a, c]; a repeated id yields the user twice.
     */
    private List<MRGSUser> getCachedFriends(List<String> userIds) {
        List<MRGSUser> result = new ArrayList<>(userIds.size());
        for (String id : userIds) {
            MRGSUser user = cachedUsers.get(id);
            if (user != null) {
                result.add(user);
            }
        }

        return result;
    }

    /**
     * Wraps the caller's callback so both outcomes of the avatar request are handed to
     * runOnUiThread.
     */
    private void getUserAvatar(final AvatarRequest request, final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }

            @Override
            public void onSuccess(final Bitmap avatar) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(avatar));
            }
        });
    }

    /**
     * Called only when a refresh fails for a reason other than lost connection; without a listener
     * the event is stored rather than dropped.
     */
    private void notifyExternalLogout() {
        if (externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * The list is copied and cleared before delivery, so every waiter gets the same token or error
     * exactly once and the next refreshToken call starts a new request.
     */
    private void notifyRefreshToken(MRGSAccessToken token, MRGSError error) {
        List<BiConsumer<MRGSAccessToken, MRGSError>> callbacks;

        synchronized (authInfoCallbacks) {
            callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();

            for (BiConsumer<MRGSAccessToken, MRGSError> callback : callbacks) {
                callback.accept(token, error);
            }
        }
    }

    private void refreshToken(final BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // Compute the MRGS form of the current token; null means there is nothing to refresh.
        final MRGSAccessToken mrgsToken = this.token.isPresent() ? FacebookUtils.toMRGSToken(this.token.get()) : null;
        if (mrgsToken == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        // A token that is not almost expired is returned as is, with no network call and without
        // touching the waiter list.
        if (!AuthUtils.isAlmostExpired(mrgsToken)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(mrgsToken, null);
            return;
        }

        // Only the first waiting caller starts the request; the rest are notified when it completes.
        boolean isFirstCaller;
        synchronized (authInfoCallbacks) {
            isFirstCaller = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }

        // A refresh is already running; this callback is answered by notifyRefreshToken when it
        // ends.
        if (!isFirstCaller) {
            return;
        }

        // The token is known to be present here, since a null mrgsToken returned above.
        final TokenRequest request = new TokenRequest(appSettings.getFacebookId(), this.token.get());
        request.execute(new FacebookLogin() {
            @Override
            public void onError(MRGSError error) {
                MRGSLog.d("MRGSFacebook refresh token error: " + error);
                // Any failure except lost connection is treated as a dead session: the token and
                // user are cleared and the external logout listener is told; with no connection
                // the token is kept for a later retry.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    logout();
                    notifyExternalLogout();
                }

                notifyRefreshToken(null, error);
            }

            @Override
            public void onSuccess(Token token) {
                MRGSLog.vp("MRGSFacebook refresh token success");
                // An invalid returned token resets the session, after which updatePermissions
                // answers all waiters with notLoggedIn.
                setToken(token);

                // Waiters are not notified here; updatePermissions does it once the granted
                // permissions are refreshed.
                updatePermissions();
            }
        });
    }

    private void resetToken() {
        this.token = Optional.empty();
        this.storage.clear();
    }

    /**
     * Sends the user under the "facebook" id to MRGSSocial, adding the token fields only when a
     * token is present.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle bundle = AuthUtils.toBundle("facebook", user);
        if (token.isPresent()) {
            bundle.putAll(AuthUtils.toBundle(FacebookUtils.toMRGSToken(token.get())));
        }
        MRGSSocial.setUserInfo(bundle);
    }

    /**
     * A null or invalid token is never stored: it logs the user out and clears storage instead.
     */
    private void setToken(Token newToken) {
        if (newToken == null || !newToken.isValid()) {
            resetToken();
        } else {
            token = Optional.of(newToken);
            storage.save(token.get());
        }
    }

    /**
     * Ends every refresh: each path, including the early return, calls notifyRefreshToken, so
     * queued callers are always released.
     */
    private void updatePermissions() {
        if (!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
            return;
        }

        final UpdatePermissions request = new UpdatePermissions(token.get());
        request.execute(new UpdatePermissions.PermissionsCallback() {
            @Override
            public void onError(MRGSError error) {
                MRGSLog.d("MRGSFacebook update permissions error: " + error);
                notifyRefreshToken(null, error);
            }

            @Override
            public void onSuccess(List<String> permissions) {
                MRGSLog.vp("MRGSFacebook update permissions success");
                // The token is read again because it may have been reset while the permission
                // request ran; if it is gone the waiters get an "Unknown error" instead of a
                // token.
                if (token.isPresent()) {
                    token.get().updateGrantedPermissions(permissions);
                }

                MRGSAccessToken mrgsToken = token.isPresent() ? FacebookUtils.toMRGSToken(token.get()) : null;
                MRGSError error = mrgsToken == null
                        ? AuthErrors.apiError("Unknown error")
                        : null;

                notifyRefreshToken(mrgsToken, error);
            }
        });
    }

    @Override
    public void deleteGameRequest(final String requestId, final games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            new DeleteGameRequest(token.get(), requestId).execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback() {
                @Override
                public void onError(final MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }

                @Override
                public void onSuccess() {
                    MRGSThreadUtil.runOnUiThread(callback::onSuccess);
                }
            });
        }
    }

    /**
     * Converts the stored token without refreshing it, so the value may be close to expiry; use
     * the callback form to get a refreshed token.
     */
    public MRGSAccessToken getAccessToken() {
        return token.isPresent() ? FacebookUtils.toMRGSToken(token.get()) : null;
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");

        refreshToken(callback);
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }

        final UserRequest request = new UserRequest(token.get());
        request.execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(MRGSUser user) {
                currentUser = Optional.of(user);

                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }
        });
    }

    @Override
    public void getFriends(final games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final FriendsRequest.FriendsRequestCallback requestCallback = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }

            @Override
            public void onSuccess(final List<MRGSUser> friends) {
                // Reports the friend count to MRGSSocial before the caller's callback is queued.
                MRGSSocial.setFriends("facebook", friends.size(), new Bundle());
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(friends));
            }
        };

        if (token.get().hasScope("user_friends")) {
            final FriendsRequest request = new FriendsRequest(token.get());
            request.execute(requestCallback);
        } else {
            // Added before the activity check, so the permission stays in appSettings even if this
            // call then fails.
            appSettings.addPermissions(Collections.singletonList("user_friends"));

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.apiError("No activity attached"));
                return;
            }

            final FacebookLogin loginCallback = new FacebookLogin() {
                @Override
                public void onSuccess(final Token token) {
                    // Stores the new token, then fetches friends with the token passed to this
                    // callback.
                    setToken(token);

                    final FriendsRequest request = new FriendsRequest(token);
                    request.execute(requestCallback);
                }

                @Override
                public void onError(final MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            };

            // The browser login needs custom tab support; without it the call fails with
            // browserNotFound.
            if (Utility.isCustomTabSupported(activity)) {
                LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(), new ArrayList<>(appSettings.getPermissions()), loginCallback);
            } else {
                callback.onError(AuthErrors.browserNotFound());
            }
        }
    }

    @Override
    public void getGameRequests(final games.my.mrgs.authentication.MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final GameRequests request = new GameRequests(token.get());
        request.execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestCallback() {
            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }

            @Override
            public void onSuccess(final MRGSList requestList) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(requestList));
            }
        });
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "facebook";
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, final MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // user must be non-null here; its id is read without a check.
        getUserAvatar(new AvatarRequest(user.getUserId(), width, height, token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        getUserAvatar(new AvatarRequest(user.getUserId(), token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserWithId(String userId, final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final MRGSUser user = cachedUsers.get(userId);
        if (user != null) {
            MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
            callback.onSuccess(user);
        } else {
            final UserRequest request = new UserRequest(token.get(), userId);
            request.execute(new UserRequest.UserRequestCallback() {
                @Override
                public void onError(MRGSError error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(MRGSUser user) {
                    cachedUsers.put(user.getUserId(), user);
                    callback.onSuccess(user);
                }
            });
        }
    }

    @Override
    public void getUsersWithId(final List<String> userIds, final games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (userIds.isEmpty()) {
            callback.onError(AuthErrors.apiError("User ids is empty"));
        } else if (!cachedUsers.isEmpty()) {
            callback.onSuccess(getCachedFriends(userIds));
        } else {
            getFriends(new games.my.mrgs.authentication.MRGSSocial.FriendsCallback() {
                @Override
                public void onError(MRGSError error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(List<MRGSUser> result) {
                    // Caches the whole friend list, then filters it by the requested ids, so ids
                    // that are not friends are left out.
                    addUsersToCache(result);

                    callback.onSuccess(getCachedFriends(userIds));
                }
            });
        }
    }

    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> consumer) {
        consumer.accept(isLoggedIn(), null);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(Activity activity, List<String> permissionList, MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        MRGSLog.vp("Facebook, permissions requested: " + permissionList);
        appSettings.addPermissions(permissionList);

        if (Utility.isCustomTabSupported(activity)) {
            LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(), new ArrayList<>(appSettings.getPermissions()), new OnLoginCallbackProxy(this, callback));
        } else {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.browserNotFound()));
        }
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(List<String> permissionList, MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        login(activity, permissionList, callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        resetToken();
        currentUser = Optional.empty();
    }

    @Override
    public void sendGameRequest(String title, String message, boolean withFriendsSelect, games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        sendGameRequest(title, message, withFriendsSelect, Collections.emptyList(), callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean withFriendsSelect, List<String> receiverIds, final games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        final Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        if (!Utility.isCustomTabSupported(activity)) {
            callback.onError(AuthErrors.browserNotFound());
            return;
        }

        GameRequestController.requestWithChromeTabs(activity, appSettings.getFacebookId(), title, message, withFriendsSelect, receiverIds, new games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onError(error);
                });
            }

            @Override
            public void onSuccess(List<String> receivers) {
                // The invite count is reported to MRGSSocial before the caller's callback is
                // queued.
                MRGSSocial.onInvite("facebook", receivers.size());
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(receivers));
            }
        });
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();

        externalLogoutListener = listener;

        if (pendingExternalLogout && externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());

            pendingExternalLogout = false;
        }
    }

    /**
     * Second step of login: after the granted permissions arrive it stores the token and fetches
     * the user.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {

        /**
         * The instance the login was started on; getCurrentUser is called through it.
         */
        private final FacebookMobile facebook;
        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(FacebookMobile facebook, Token token, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(List<String> permissions) {
            // The permissions are applied before setToken so the saved token carries them; an
            // invalid token is reset there, and getCurrentUser then fails with notLoggedIn.
            token.updateGrantedPermissions(permissions);

            setToken(token);

            final MRGSAccessToken mrgsToken = FacebookUtils.toMRGSToken(token);

            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(mrgsToken, callback));
        }
    }

    /**
     * Last step of login: turns the fetched user and the token captured before the fetch into
     * Credentials.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        MRGSUserInfoCallbackInterceptor(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            // Credentials carry the social id "facebook", the token, the user id and the user.
            final Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            // Reported again here even when getCurrentUser has just reported it on a fresh fetch.
            sendUserInfoToMRGS(user);

            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
        }
    }

    /**
     * Receives the browser login result and starts the permission step of the chain.
     */
    private class OnLoginCallbackProxy implements FacebookLogin {
        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(FacebookMobile facebook, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            // Clears the user on failure too, so a stale user never survives a login attempt.
            currentUser = Optional.empty();
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(Token token) {
            // Cleared before getCurrentUser runs later in the chain, forcing a fetch for the new
            // token instead of returning the previous user.
            currentUser = Optional.empty();
            MRGSSocial.onLogin("facebook");

            final UpdatePermissions request = new UpdatePermissions(token);
            // The new token is not stored yet; MRGSLoginPermissions stores it once permissions are
            // known.
            request.execute(new MRGSLoginPermissions(facebook, token, callback));
        }
    }

}
