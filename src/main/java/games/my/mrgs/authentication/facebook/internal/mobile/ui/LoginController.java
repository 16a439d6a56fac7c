/*
 * Runs the Facebook OAuth implicit login in a Custom Tab and builds a Token from the redirect. A
 * random state goes out with the request and must come back unchanged; the redirect is then
 * treated as an error, a cancel or a success, and on success the parsed answer bundle becomes the
 * Token.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;

import java.util.List;
import java.util.UUID;

/**
 * Facebook's login dialog in the browser; its redirect carries the token in the fragment.
 */
public final class LoginController {
    private LoginController() {
    }

    public static void loginInChromeTabs(Activity activity, String facebookAppId, List<String> permissions, FacebookLogin callback) {
        // A new state for each login, so a redirect left over from an earlier attempt fails the
        // check below instead of being taken as this login's token.
        final String state = UUID.randomUUID().toString();
        final String redirectUri = FacebookUtils.getRedirectUrl(facebookAppId);
        final String url = Uri.parse("https://www.facebook.com/v19.0/dialog/oauth").buildUpon()
                .appendQueryParameter("client_id", facebookAppId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "token,granted_scopes")
                .appendQueryParameter("scope", TextUtils.join(",", permissions))
                .appendQueryParameter("state", state)
                .build().toString();
        CustomTabMainActivity.openInTab(activity, url, new CustomTabMainActivity.Redirect() {
            @Override
            public String prefix() {
                return redirectUri;
            }

            @Override
            public void onRedirect(String redirect) {
                final Bundle answer = Utility.parseResponseUri(redirect);
                if (!state.equals(answer.getString("state"))) {
                    callback.onError(AuthErrors.apiError("Login answer for another request"));
                } else if (answer.containsKey("error")) {
                    // OAuth reports a user's refusal as access_denied, so that becomes a cancel;
                    // any other error uses error_description and falls back to the bare error
                    // code.
                    callback.onError("access_denied".equals(answer.getString("error")) ? AuthErrors.canceled()
                            : AuthErrors.apiError(answer.getString("error_description", answer.getString("error"))));
                } else {
                    // the dialog names the scopes granted_scopes
                    answer.putString(Token.GRANTED_SCOPE_KEY, answer.getString("granted_scopes"));
                    callback.onSuccess(Token.fromBundle(answer));
                }
            }

            @Override
            public void onCanceled() {
                callback.onError(AuthErrors.canceled());
            }
        });
    }
}
