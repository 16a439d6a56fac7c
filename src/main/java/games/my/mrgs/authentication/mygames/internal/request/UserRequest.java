/*
 * Fetches the signed-in account's profile in the background: it GETs "userinfo" with the access
 * token and app id as query parameters, builds an AuthUser for the "mygames" network, and reports
 * through the callback via AccountApi.inBackground.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.internal.AuthUser;

import org.json.JSONObject;

/**
 * The signed-in account's profile.
 */
public final class UserRequest {
    private final String appId;
    private final String accessToken;
    private final String host;

    /**
     * The host already names the dev environment, so isDev adds nothing here.
     */
    public UserRequest(String appId, String accessToken, String host, boolean isDev) {
        this.appId = appId;
        this.accessToken = accessToken;
        this.host = host;
    }

    public void getUser(MRGSAuthentication.UserCallback callback) {
        AccountApi.inBackground(() -> {
            // Two appends give …/oauth2/userinfo?access_token=T&app_id=A, each value encoded.
            final String url = AccountApi.query(AccountApi.query(AccountApi.url(host, "userinfo"), "access_token", accessToken), "app_id", appId);
            final JSONObject user = AccountApi.get(url);
            // user_id is required: getString throws when it is absent, and inBackground reports
            // that as an API error. The other fields use optString, so missing ones become "".
            return AuthUser.builder(user.getString("user_id"), "mygames")
                    .withNickName(user.optString("nick"))
                    .withFirstName(user.optString("first_name"))
                    .withLastName(user.optString("last_name"))
                    .withBirthDate(user.optString("birthday"))
                    .withGender(user.optString("gender"))
                    .withAvatarUrl(user.optString("avatar"))
                    .build();
        }, callback::onSuccess, callback::onError);
    }
}
