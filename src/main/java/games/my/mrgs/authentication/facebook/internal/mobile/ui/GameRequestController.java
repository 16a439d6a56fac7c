/*
 * Opens Facebook's apprequests dialog in a Custom Tab and turns its redirect into a
 * GameRequestResultCallback answer. The URL carries the app id, a redirect URI from FacebookUtils,
 * the title and the message, plus the receivers and an app_users filter when these are given.
 * CustomTabMainActivity matches the redirect by that URI and calls back once, either with the
 * redirect URL or with a cancel.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook's game request dialog in the browser; its redirect lists the receivers.
 */
public final class GameRequestController {
    private GameRequestController() {
    }

    public static void requestWithChromeTabs(Activity activity, String appId, String title, String message, boolean withFriendsSelect,
                                             List<String> receiverIds, MRGSSocial.GameRequestResultCallback callback) {
        final String redirectUri = FacebookUtils.getRedirectUrl(appId);
        final Uri.Builder url = Uri.parse("https://m.facebook.com/v19.0/dialog/apprequests").buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("title", title)
                .appendQueryParameter("message", message);
        // receiverIds must be non-null; an empty list leaves out "to" entirely, and ids are joined
        // with commas, so ["1","2"] is sent as to=1,2.
        if (!receiverIds.isEmpty()) {
            url.appendQueryParameter("to", TextUtils.join(",", receiverIds));
        }
        if (withFriendsSelect) {
            url.appendQueryParameter("filters", "app_users");
        }
        CustomTabMainActivity.openInTab(activity, url.build().toString(), new CustomTabMainActivity.Redirect() {
            @Override
            public String prefix() {
                return redirectUri;
            }

            @Override
            public void onRedirect(String redirect) {
                final Bundle answer = Utility.parseResponseUri(redirect);
                final ArrayList<String> to = answer.getStringArrayList("to");
                // Checked in order: an error code comes first, then a redirect without a request
                // id counts as a cancel, and only then is the result a success.
                if (answer.containsKey("error_code")) {
                    // Uses error_message when the redirect has one, and otherwise the bare error
                    // code.
                    callback.onError(AuthErrors.apiError(answer.getString("error_message", answer.getString("error_code"))));
                } else if (answer.getString("request") == null) {
                    callback.onError(AuthErrors.canceled());
                } else {
                    // A success without receivers still succeeds, with an empty list instead of
                    // null.
                    callback.onSuccess(to != null ? to : new ArrayList<>());
                }
            }

            @Override
            public void onCanceled() {
                callback.onError(AuthErrors.canceled());
            }
        });
    }
}
