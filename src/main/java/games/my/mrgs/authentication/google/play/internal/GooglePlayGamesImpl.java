/*
 * Connects Google Play Games sign-in to MRGS authentication. It checks and starts sign-in through
 * the GamesSignInClient of the last used activity, then fetches the current player, a server auth
 * code or an avatar, and reports logins to MRGSSocial. The constructor loads the stored player id,
 * initializes PlayGamesSdk and schedules an auto-login check on the main looper. Login paths end
 * in getCurrentUser wrapped in LoginCallbackProxy. sendUserInfoToMRGS and the auto-login check
 * compare the incoming player id with currentUserId, so MRGSSocial.onLogin fires only when the id
 * changes. Logout clears only the stored id, not the Play Games session.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class GooglePlayGamesImpl extends MRGSGooglePlayGames {

    /**
     * Supplies the client id passed to requestServerSideAccess in getAccessToken.
     */
    private final MRGSGooglePlayGamesParams settings;

    /**
     * Persists the player id and the last known logged-in flag; the synchronous isLoggedIn paths
     * fall back to that flag when the live check cannot finish.
     */
    private final GooglePlayGamesStorage storage;
    /**
     * The stored player id: read at construction, then kept with each save and logout.
     */
    private String currentUserId;

    /**
     * Held weakly so a destroyed activity can be collected. It starts empty, so the first
     * getLastUsedActivity call asks MRGService.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);

    public GooglePlayGamesImpl(Context context, MRGSGooglePlayGamesParams params) {
        this.settings = params;
        this.storage = new GooglePlayGamesStorage(context);
        currentUserId = storage.getUserId();
        PlayGamesSdk.initialize(context);
        MRGSIntegrationCheck
                .getDiagnosticInfo(GooglePlayGamesDiagnostic.class)
                .initialized();

        // The check is posted, so it runs on the main thread after construction returns, 350 ms
        // later.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(this::checkIsUserAutoLogged, 350);
    }

    /**
     * Fires MRGSSocial.onLogin for a session restored by Play Games when the player id differs
     * from the stored one. The id is null on a fresh store and "" after logout, so either case
     * counts as a new login. This method does not update currentUserId itself.
     */
    private void checkIsUserAutoLogged() {
        isLoggedIn(isLoggedIn -> {
            MRGSLog.d("CheckIsUserAutoLogged : " + isLoggedIn);
            if (isLoggedIn) {
                getCurrentUser(
                        new LoginCallbackProxy(this, new MRGSLoginCallback() {
                            @Override
                            public void onError(MRGSError error) {
                                MRGSLog.d("The user is logged in, but it was not possible to get information about him");
                            }

                            @Override
                            public void onSuccess(MRGSCredentials credentials) {
                                if (currentUserId == null || !currentUserId.equals(credentials.getUserId())) {
                                    MRGSSocial.onLogin("google_games");
                                    MRGSLog.d("CheckIsUserAutoLogged send onLogin().");
                                }
                            }
                        })
                );
            }
        });
    }

    /**
     * Returns null when MRGService has no current activity; every caller treats null as "activity
     * not attached".
     */
    @SuppressWarnings("ConstantConditions")
    private Activity getLastUsedActivity() {
        // A cached activity that is still alive and not finishing is returned even if MRGService now
        // has a different current activity. Else it is re-fetched.
        Activity activity = lastActivity.get();
        if (activity != null && !activity.isFinishing()) {
            return activity;
        }

        MRGService service = MRGService.getInstance();
        lastActivity = new WeakReference<Activity>(service.getCurrentActivity());
        return lastActivity.get();
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "google_play_games";
    }

    private GamesSignInClient getSignInClient(Activity activity) {
        return PlayGames.getGamesSignInClient(activity);
    }

    /**
     * Never reports an error: a failed check arrives as false with a null error.
     */
    @Override
    public void isLoggedIn(BiConsumer<Boolean, MRGSError> callback) {
        isLoggedIn(result -> callback.accept(result, null));
    }

    /**
     * Each successful result is written to storage, so the synchronous variants have a recent
     * value to fall back on. With no activity, the callback gets false at once without contacting
     * Play Games.
     */
    void isLoggedIn(Consumer<Boolean> callback) {
        Preconditions.checkNotNull(callback, "Callback cannot be null.");
        Activity activity = getLastUsedActivity();

        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            callback.accept(false);
            return;
        }

        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(authenticationResult -> {
                    storage.setLoggedIn(authenticationResult.isAuthenticated());
                    callback.accept(authenticationResult.isAuthenticated());
                })
                .addOnFailureListener(e -> {
                    MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + e);
                    callback.accept(false);
                });
    }

    /**
     * Chooses by thread because Tasks.await throws when called on the main thread. The main thread
     * therefore reads whatever result is already available instead of waiting.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        Activity activity = getLastUsedActivity();

        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        if (MRGSThreadUtil.isMainThread()) {
            return isLoggedInCache(activity);
        } else {
            return isLoggedInBlock(activity);
        }
    }

    /**
     * Waits at most 350 ms for the sign-in check. On timeout, failure or interruption, it returns
     * the last flag stored by any isLoggedIn variant.
     */
    private boolean isLoggedInBlock(Activity activity) {
        try {
            Task<AuthenticationResult> task = getSignInClient(activity).isAuthenticated();
            AuthenticationResult authenticationResult = Tasks.await(task, 350, TimeUnit.MILLISECONDS);
            storage.setLoggedIn(authenticationResult.isAuthenticated());
            return authenticationResult.isAuthenticated();
        } catch (Exception e) {
            MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + e);
            return storage.getLastLoggedIn();
        }
    }

    /**
     * Task.getResult throws unless the task is already complete, so a live answer is returned only
     * when the check finishes immediately. Otherwise the stored flag is returned.
     */
    private boolean isLoggedInCache(Activity activity) {
        try {
            Task<AuthenticationResult> resultTask = getSignInClient(activity).isAuthenticated();
            AuthenticationResult result = resultTask.getResult();
            boolean isLoggedIn = result.isAuthenticated();
            storage.setLoggedIn(isLoggedIn);
            return isLoggedIn;

        } catch (Exception e) {
            MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + e);
            return storage.getLastLoggedIn();
        }
    }

    /**
     * Uses the attached activity with an empty permission list.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        login(Collections.emptyList(), callback);
    }

    /**
     * The listener is not kept, so it is never called.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    /**
     * Fails with activityNotAttached before any Play Games call when no activity is available.
     */
    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();

        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        login(activity, permissions, callback);
    }

    /**
     * Checks the existing session first. If the player is already authenticated, the signIn UI is
     * skipped and user details are fetched directly. Otherwise loginInternal starts an interactive
     * sign-in. When the failure has an empty message, a generic "Couldn't login." text is used.
     */
    @Override
    public void login(Activity activity, List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(authenticationResult -> {

                    if (authenticationResult.isAuthenticated()) {
                        getCurrentUser(new LoginCallbackProxy(this, callback));
                        return;
                    }

                    loginInternal(activity, callback);
                })
                .addOnFailureListener(e -> {
                    String message = e.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
                });
    }

    /**
     * A successful task whose result is not authenticated, such as a cancelled sign-in, is
     * reported as notLoggedIn, not as an API error.
     */
    private void loginInternal(Activity activity, MRGSLoginCallback callback) {
        getSignInClient(activity)
                .signIn()
                .addOnSuccessListener(authenticationResult -> {

                    if (!authenticationResult.isAuthenticated()) {
                        callback.onError(AuthErrors.notLoggedIn());
                        return;
                    }

                    getCurrentUser(new LoginCallbackProxy(this, callback));
                })
                .addOnFailureListener(e -> {
                    String message = e.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
                });
    }

    /**
     * Sets the id to "" rather than null. After this, any later successful login has a different
     * id and fires onLogin again. The Play Games account stays signed in, as the log line says.
     */
    @Override
    public void logout() {
        MRGSLog.function();
        storage.setUserId("");
        currentUserId = "";
        MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
    }

    /**
     * Runs its own asynchronous login check first. It then fetches the activity again, because the
     * check completes later and the activity may have changed in the meantime. The Play Games
     * player is converted with GooglePlayUtils.toMRGSUser.
     */
    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = getLastUsedActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            PlayGames
                    .getPlayersClient(activity)
                    .getCurrentPlayer()
                    .addOnSuccessListener(player -> callback.onSuccess(GooglePlayUtils.toMRGSUser(player)))
                    .addOnFailureListener(e -> {
                        String message = e.getMessage();
                        callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't retrieve current player." : message));
                    });
        });
    }

    /**
     * The activity is captured before the login check, and the same one is used for the request
     * afterwards. The false argument means no refresh token is requested. The server auth code
     * string is placed in the token as its access token, under this class's social id.
     */
    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.accept(null, AuthErrors.activityNotAttached());
            return;
        }

        isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.accept(null, AuthErrors.notLoggedIn());
                return;
            }

            getSignInClient(activity)
                    .requestServerSideAccess(settings.getClientId(), false)
                    .addOnSuccessListener(s -> {
                        MRGSAccessToken accessToken = AuthToken.builder(getSocialId()).withAccessToken(s).build();
                        callback.accept(accessToken, null);
                    })
                    .addOnFailureListener(e -> {
                        String message = e.getMessage();
                        callback.accept(null, AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't retrieve a server auth code." : message));
                    });
        });
    }

    /**
     * Delegates with a width and height of 0.
     */
    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");
        MRGSThreadUtil.runOnUiThread(() -> loadAvatar(user, callback));
    }

    private void loadAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }

        // Checked before parsing, so an empty or null URL gives an error instead of an
        // ImageManager request.
        String avatarUri = user.getAvatarUrl();
        if (MRGSStringUtils.isEmpty(avatarUri)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        // A null drawable means the image could not be loaded. A non-null one is converted to a
        // Bitmap for the callback.
        ImageManager.OnImageLoadedListener listener = (uri, drawable, isRequestedDrawable) -> {
            if (drawable == null) {
                callback.onError(AuthErrors.apiError("Couldn't retrieve avatar."));
                return;
            }
            callback.onSuccess(GooglePlayUtils.toBitmap(drawable));
        };

        ImageManager.create(context)
                .loadImage(listener, Uri.parse(avatarUri));
    }

    /**
     * Each call returns a new wrapper bound to this instance.
     */
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        return new GooglePlayGamesAchievements(this);
    }

    /**
     * Like getAchievements, this builds a fresh wrapper on every call.
     */
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GooglePlayGamesLeaderBoards(this);
    }

    /**
     * Merges the user bundle and the token bundle; putAll lets token keys overwrite user keys of
     * the same name.
     */
    void sendUserInfoToMRGS(MRGSCredentials credentials) {
        Bundle userInfo = AuthUtils.toBundle("google_games", credentials.getUser());
        Bundle tokenInfo = AuthUtils.toBundle(credentials.getAccessToken());
        userInfo.putAll(tokenInfo);

        // Example: if the stored id is "A" and the credentials carry "A", only setUserInfo runs.
        // If they carry "B", onLogin fires, "B" is persisted and becomes currentUserId, and then
        // setUserInfo runs.
        if (currentUserId == null || !currentUserId.equals(credentials.getUserId())) {
            MRGSSocial.onLogin("google_games");
            storage.setUserId(credentials.getUserId());
            currentUserId = credentials.getUserId();
        }

        MRGSSocial.setUserInfo(userInfo);
    }
}
