/*
 * Runs one MyGames OAuth login at a time. start records the pending Login (app id, client id, a
 * random state, the redirect URI and the callback) and builds the authorize URL. That URL is
 * opened either in a browser Custom Tab or in MyGamesWebViewActivity. The redirect comes back
 * through onRedirect, from MyGamesRedirectActivity or the web view, which checks the state and
 * exchanges the code in the background. onClosed cancels a login whose page was closed first. All
 * three take and clear pending under the class lock, so each login's callback is answered once.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.request.AccountApi;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.List;
import java.util.UUID;

/**
 * The MyGames login page, in a Custom Tab or in the app's web view. The page redirects to
 * "PACKAGE.mygames://oauth?code=...&state=..." and the code is exchanged for the tokens.
 */
public final class MyGamesLoginController {
    /**
     * At most one login awaits its redirect; the class lock guards it.
     */
    private static Login pending;

    private MyGamesLoginController() {
    }

    private static final class Login {
        final String appId;
        final String clientId;
        /**
         * A fresh random value per login; a redirect whose state differs is refused.
         */
        final String state = UUID.randomUUID().toString();
        final String redirectUri;
        final MRGSLoginCallback callback;

        Login(Context context, String appId, String clientId, MRGSLoginCallback callback) {
            this.appId = appId;
            this.clientId = clientId;
            this.redirectUri = redirectUri(context);
            this.callback = callback;
        }
    }

    static String redirectUri(Context context) {
        return context.getPackageName() + ".mygames://oauth";
    }

    public static void loginInChromeTabs(Activity activity, String appId, String clientId, String locale, boolean isDev,
                                         String showAuthButton, List<String> signupExclude, MRGSLoginCallback callback) {
        // The Custom Tab path never asks to hide the brand; only the web view passes that choice
        // on.
        final Uri url = start(activity, appId, clientId, locale, false, showAuthButton, signupExclude, callback);
        final Intent tab = new Intent(Intent.ACTION_VIEW, url);
        // Asks the browser for a Custom Tab.
        final Bundle session = new Bundle();
        // The session extra is present but holds a null binder.
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(session);
        activity.startActivity(tab);
    }

    public static void loginInWebView(Activity activity, String appId, String clientId, String locale, boolean hideBrandOccurrences,
                                      boolean isDev, String showAuthButton, List<String> signupExclude, MRGSLoginCallback callback) {
        final Uri url = start(activity, appId, clientId, locale, hideBrandOccurrences, showAuthButton, signupExclude, callback);
        // The page's URL travels as a string extra, which the web view activity loads.
        activity.startActivity(new Intent(activity, MyGamesWebViewActivity.class).putExtra(MyGamesWebViewActivity.EXTRA_URL, url.toString()));
    }

    /**
     * static synchronized shares the class lock that onRedirect and onClosed take, so replacing
     * pending cannot race with their reads.
     */
    private static synchronized Uri start(Activity activity, String appId, String clientId, String locale, boolean hideBrand,
                                          String showAuthButton, List<String> signupExclude, MRGSLoginCallback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            throw new IllegalStateException("The activity is finishing");
        }
        // Starting a new login cancels the earlier one's callback before it is replaced.
        if (pending != null) {
            pending.callback.onError(AuthErrors.canceled());
        }
        pending = new Login(activity, appId, clientId, callback);
        // getHost() is joined to "authorize" with nothing between, so its value must already end
        // with the path's slash.
        final Uri.Builder url = Uri.parse(((MyGamesWrapper) MRGSMyGames.getInstance()).getHost() + "authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", pending.redirectUri)
                .appendQueryParameter("state", pending.state);
        if (locale != null) {
            url.appendQueryParameter("lang", locale);
        }
        if (showAuthButton != null) {
            url.appendQueryParameter("show_auth_button", showAuthButton);
        }
        // signupExclude must not be null; an empty list adds nothing, and ["a", "b"] is sent as
        // "a,b".
        if (!signupExclude.isEmpty()) {
            url.appendQueryParameter("signup_exclude", TextUtils.join(",", signupExclude));
        }
        if (hideBrand) {
            url.appendQueryParameter("hide_brand", "1");
        }
        return url.build();
    }

    /**
     * Whether the url is the login's redirect, which is then handled.
     */
    static boolean onRedirect(String url) {
        final Login login;
        synchronized (MyGamesLoginController.class) {
            login = pending;
            // Any other URL returns false with pending untouched, so the web view simply loads it.
            if (login == null || url == null || !url.startsWith(login.redirectUri)) {
                return false;
            }
            // Clearing pending under the lock lets only one caller handle this login; the rest of
            // the work runs outside the lock.
            pending = null;
        }
        final Uri uri = Uri.parse(url);
        final String code = uri.getQueryParameter("code");
        // A state that differs from this login's, or no code, ends the login with an error.
        if (!login.state.equals(uri.getQueryParameter("state")) || code == null) {
            final String error = uri.getQueryParameter("error");
            // "access_denied" counts as the user canceling; anything else becomes an API error,
            // for example "Login failed: null" when the redirect carries no error parameter.
            login.callback.onError("access_denied".equals(error) ? AuthErrors.canceled() : AuthErrors.apiError("Login failed: " + error));
            return true;
        }
        // Only the host name of getHost() is kept, since AccountApi.url builds the scheme and path
        // again.
        final String host = Uri.parse(((MyGamesWrapper) MRGSMyGames.getInstance()).getHost()).getHost();
        // The exchange runs in the background and the callback is answered from there.
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                login.callback.onSuccess(AccountApi.exchangeCode(host, login.appId, login.clientId, code, login.redirectUri));
            } catch (AccountApi.MRGSException e) {
                login.callback.onError(e.error);
            } catch (Exception e) {
                // Any failure other than an MRGSException, including JSON errors, is reported as
                // no connection.
                login.callback.onError(AuthErrors.noInternetConnection());
            }
        });
        return true;
    }

    /**
     * The login page was closed without an answer.
     */
    static void onClosed() {
        final Login login;
        synchronized (MyGamesLoginController.class) {
            login = pending;
            pending = null;
        }
        // Nothing is reported when no login was waiting, for example after a redirect already took
        // it.
        if (login != null) {
            login.callback.onError(AuthErrors.canceled());
        }
    }
}
