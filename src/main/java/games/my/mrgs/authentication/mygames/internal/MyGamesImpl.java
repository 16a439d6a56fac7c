/*
 * Implements MyGames login by opening a browser tab or web view login, then fetching the user
 * profile. The resulting token and user are kept both in fields and in prefix-scoped storage. The
 * constructor restores both from storage and starts a refresh when a non-empty token is found.
 * Token requests go through refreshToken, which reuses a token that is not near expiry. Otherwise
 * it issues one refresh request shared by all concurrent callers and fans the result out on the UI
 * thread. A failed refresh other than no-connection clears the session and reports an external
 * logout, which is held until a listener is registered.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MyGamesImpl extends MRGSMyGames {

    /**
     * Format for the OAuth base address; %s receives an optional "dev-" prefix followed by the
     * domain, see getHost.
     */
    private static final String DEFAULT_HOST = "https://account.%s/oauth2/";
    private static final String DEFAULT_DOMAIN = "my.games";

    private boolean isLocalizationEnabled = false;
    private boolean shouldHideBrandOccurrences = false;
    private boolean ignoreCachedSession = false;
    /**
     * Set when a refresh failure logged the user out while no listener was registered;
     * setOnExternalLogoutListener delivers it once and clears it.
     */
    private boolean pendingExternalLogout;
    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Primary network name passed to the login screen, set by setPrimaryNetwork; null means none
     * was chosen.
     */
    @Nullable
    private String showAuthButton = null;
    @NonNull
    private List<String> signupExclude = Collections.emptyList();

    @NonNull
    private final MRGSMyGamesAuthParams settings;
    @NonNull
    private final String appId;
    @NonNull
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();
    @NonNull
    private final UserStorage userStorage;
    @NonNull
    private final AccessTokenStorage authStorage;
    @NonNull
    private Optional<MRGSUser> userOptional;
    @Nullable
    private MRGSAccessToken accessToken;

    /**
     * The storages must exist before loading, and the token must be read before isLoggedIn, which
     * checks it. The refresh started here passes an empty consumer. Its result still updates the
     * fields and reaches any callers that queued on the same request meanwhile.
     */
    public MyGamesImpl(@NonNull String projectId, @NonNull String prefix, @NonNull MRGSMyGamesAuthParams settings) {
        appId = projectId;
        this.settings = settings;

        userStorage = UserStorage.createMyGamesStorage(prefix);
        authStorage = AccessTokenStorage.createMyGamesStorage(prefix);
        userOptional = userStorage.load();
        accessToken = authStorage.readToken(getSocialId());
        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Resolves immediately when there is no token or it is not near expiry; otherwise the
        // callback waits for a shared refresh.
        refreshToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // Needs both a non-empty token and a cached user; a token with no stored user still
        // reports not logged in.
        if (isLoggedIn() && userOptional.isPresent()) {
            callback.onSuccess(userOptional.get());
        } else {
            callback.onError(AuthErrors.notLoggedIn());
        }
    }

    @NonNull
    public String getHost() {
        String prefix = settings.isDevEnvironment() ? "dev-" : "";
        if (MRGSStringUtils.isEmpty(settings.getHost())) {
            return String.format(DEFAULT_HOST, prefix + DEFAULT_DOMAIN);
        } else {
            String host = settings.getHost();
            if (host.startsWith("http://") || host.startsWith("https://")) {
                return host;
            } else {
                return String.format(DEFAULT_HOST, prefix + host);
            }
        }
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "mygames";
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Always fails with a not-supported error, whatever the requested size.
        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // Zero sizes are harmless because the sized overload fails regardless of size.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        callback.accept(isLoggedIn(), null);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // A token object whose access string is empty counts as logged out.
        return accessToken != null && !MRGSStringUtils.isEmpty(accessToken.getAccessToken());
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        // Checked before any UI work; the single-argument overload passes whatever activity is
        // current, which may be null.
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }

        String clientId = settings.getClientId();
        boolean isDevEnvironment = settings.isDevEnvironment();
        final OnLoginCallbackProxy callbackWrapper = new OnLoginCallbackProxy(callback);
        try {
            // Chrome tabs are used only when brand hiding is off and both platform checks pass;
            // the web view path receives the hide flag instead. Both report through the proxy,
            // which saves the token and then fetches the user.
            if (!shouldHideBrandOccurrences && MRGS.isISRGSupported() && Utility.isCustomTabSupported(activity)) {
                MyGamesLoginController.loginInChromeTabs(
                        activity,
                        appId,
                        clientId,
                        getLocale(),
                        isDevEnvironment,
                        showAuthButton,
                        signupExclude,
                        callbackWrapper
                );
            } else {
                MyGamesLoginController.loginInWebView(
                        activity,
                        appId,
                        clientId,
                        getLocale(),
                        shouldHideBrandOccurrences,
                        isDevEnvironment,
                        showAuthButton,
                        signupExclude,
                        callbackWrapper
                );
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException while starting login is reported as a destroyed activity.
            // It is logged and queued to the server log. It is then passed straight to the
            // caller's callback on the current thread, not through the proxy.
            String errorMessage = "Activity : " + String.valueOf(activity.getClass()) + " has been destroyed";
            MRGSLog.vp(errorMessage);
            sendLogToServer(errorMessage + " " + e.getMessage());
            callback.onError(AuthErrors.apiError(errorMessage));
        }
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull List<String> mode, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // The mode list is ignored; this behaves exactly like the two-argument login.
        login(activity, callback);
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.d("MyGames start login from deprecated method.");
        // Uses the activity MRGService reports as current; if there is none, login answers with
        // the no-activity error.
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    @Override
    public void login(@NonNull List<String> mode, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Clears both fields and their storage; the external logout listener is not notified here,
        // only on refresh failures.
        resetToken();
        resetUser();
    }

    @Override
    public void setExcludedNetworks(List<String> values) {
        MRGSLog.function();
        // Null is stored as an empty list so the login controller always receives a list.
        this.signupExclude = (values == null) ? Collections.<String>emptyList() : values;
    }

    @Override
    public void setHideBrandOccurrences(boolean value) {
        MRGSLog.function();
        shouldHideBrandOccurrences = value;
    }

    @Override
    public void setIgnoreCachedSession(boolean value) {
        MRGSLog.function();
        ignoreCachedSession = value;
    }

    public void setLocalisationEnabled(boolean value) {
        MRGSLog.function();
        isLocalizationEnabled = value;
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        this.externalLogoutListener = listener;
        // Delivers a logout that happened while no listener was set, on the calling thread, then
        // clears the flag so it fires only once.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Override
    public void setPrimaryNetwork(String value) {
        MRGSLog.function();
        showAuthButton = value;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        return ignoreCachedSession;
    }

    private void fetchUser(String accessToken, MRGSAuthentication.UserCallback callback) {
        String host = Uri.parse(getHost()).getHost();
        boolean isDevEnvironment = settings.isDevEnvironment();
        new UserRequest(appId, accessToken, host, isDevEnvironment).getUser(callback);
    }

    private String getLocale() {
        // Returns null when localization is off or the device language is empty. "en" maps to
        // "en_US"; any other code is repeated in upper case, so "de" gives "de_DE".
        if (!isLocalizationEnabled) {
            return null;
        }
        String locale = MRGSDevice.getInstance().getLanguage();
        if (MRGSStringUtils.isEmpty(locale)) {
            return null;
        } else if (locale.equals("en")) {
            return "en_US";
        } else {
            return locale + "_" + locale.toUpperCase();
        }
    }

    private void notifyAboutLogout() {
        // The listener runs on the UI thread; without one, the logout is remembered until a
        // listener is registered.
        if (externalLogoutListener != null) {
            MRGSThreadUtil.runOnUiThread(() -> externalLogoutListener.onUserLogout(getSocialId()));
        } else {
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(@Nullable MRGSAccessToken token, @Nullable MRGSError error) {
        // Copies and clears under the lock so the next refresh starts with an empty list. Each
        // waiting callback is posted to the UI thread with the same token and error.
        synchronized (authInfoCallbacks) {
            List<BiConsumer<MRGSAccessToken, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAccessToken, MRGSError> callback : callbacks) {
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(token, error));
            }
        }
    }

    /**
     * No token gives a not-logged-in error at once on the caller's thread, and so does a token not
     * almost expired, returned as is. Otherwise the callback joins the pending list, and only the
     * caller that found the list empty sends the request.
     */
    private void refreshToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        if (accessToken == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        } else if (!AuthUtils.isAlmostExpired(accessToken)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(accessToken, null);
            return;
        }

        // Only the first caller starts a request; the rest wait for its result.
        boolean isCurrentTokenRefreshing;
        synchronized (authInfoCallbacks) {
            isCurrentTokenRefreshing = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }
        if (isCurrentTokenRefreshing) {
            return;
        }
        // The refresh request is built from the token secret, not the access string, and only the
        // host name part of getHost.
        String tokenSecret = accessToken.getTokenSecret();
        String host = Uri.parse(getHost()).getHost();
        boolean isDevEnvironment = settings.isDevEnvironment();
        new RefreshTokenRequest(appId, tokenSecret, host, isDevEnvironment).getToken(new MRGSLoginCallback() {
            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error);
                // A lost connection keeps the stored session for a later retry; any other error
                // ends the session, clears storage and reports an external logout before the
                // waiting callers hear of it.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
                notifyRefreshToken(null, error);
            }

            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                MRGSAccessToken token = credentials.getAccessToken();
                // The token is stored even when null; the cached user is replaced only if the
                // response carries one.
                setToken(credentials.getAccessToken());
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
                MRGSError error = null;
                // A success without a token becomes an error, so waiting callers never receive a
                // null token together with a null error.
                if (token == null) {
                    error = AuthErrors.apiError("Unknown error");
                }
                notifyRefreshToken(token, error);
            }
        });
    }

    private void resetToken() {
        accessToken = null;
        authStorage.clear();
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    /**
     * Queues a report through the transfer manager. Its GET part names the HandleException action.
     * Its POST part carries the message followed by a newline, plus a fixed reason.
     */
    private void sendLogToServer(String message) {
        MRGSLog.d(message);
        StringBuffer errBuff = new StringBuffer();
        errBuff.insert(0, message + "\n");

        MRGSMap msgBlock = new MRGSMap();
        MRGSMap usible = new MRGSMap("action", "HandleException");
        msgBlock.put("GET", usible);

        MRGSMap data = new MRGSMap();
        data.put("Description", errBuff.toString());
        data.put("Reason", "Authentication MyGames Log");
        msgBlock.put("POST", data);

        errBuff.setLength(0);
        MRGSTransferManager.addToSendingBuffer(msgBlock);
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        Bundle userInfo = AuthUtils.toBundle("mygames", user);
        // Reads the outer accessToken field, which the login proxy set before starting the user
        // fetch.
        userInfo.putAll(AuthUtils.toBundle(accessToken));
        MRGSSocial.setUserInfo(userInfo);
    }

    private void setToken(@Nullable MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
        this.authStorage.save(accessToken);
    }

    private void setUser(@NonNull MRGSUser user) {
        userOptional = Optional.of(user);
        userStorage.save(user);
    }

    /**
     * Wraps the caller's login callback. Errors are posted to the UI thread. Success stores the
     * token and chains a user fetch whose result reaches the caller through OnUserCallbackProxy.
     */
    private class OnLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error);
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin("mygames");
            final OnUserCallbackProxy userCallbackWrapper = new OnUserCallbackProxy(credentials.getAccessToken(), callback);
            // The token is saved before the user fetch starts, so it stays stored even if that
            // fetch then fails.
            setToken(credentials.getAccessToken());
            fetchUser(credentials.getAccessToken().getAccessToken(), userCallbackWrapper);
        }
    }

    /**
     * Completes a login once the profile arrives, building credentials from the login token and
     * the fetched user.
     */
    private class OnUserCallbackProxy implements MRGSAuthentication.UserCallback {
        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        OnUserCallbackProxy(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error);
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }

        @Override
        public void onSuccess(@NonNull final MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");
            final Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            // The user is saved and the caller told inside one UI-thread task, so the cached user
            // is set before onSuccess runs.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.runOnUiThread(() -> {
                setUser(credentials.getUser());
                callback.onSuccess(credentials);
            });
        }
    }
}
