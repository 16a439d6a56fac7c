/*
 * Trades a stored refresh token for new credentials by POSTing grant_type refresh_token with the
 * app id to the "token" endpoint in the background. The answer is read by
 * AccountApi.toCredentials, and failures reach the callback's onError through
 * AccountApi.inBackground.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.authentication.MRGSLoginCallback;

import org.json.JSONObject;

/**
 * New tokens for the refresh token; a lost connection is reported as NO_CONNECTION.
 */
public final class RefreshTokenRequest {
    private final String appId;
    private final String refreshToken;
    private final String host;

    /**
     * The host already names the dev environment, so isDev adds nothing here.
     */
    public RefreshTokenRequest(String appId, String refreshToken, String host, boolean isDev) {
        this.appId = appId;
        this.refreshToken = refreshToken;
        this.host = host;
    }

    public void getToken(MRGSLoginCallback callback) {
        // The new refresh token is whatever the answer holds; if the answer omits it, the
        // credentials' secret becomes "".
        AccountApi.inBackground(() -> AccountApi.toCredentials(AccountApi.post(AccountApi.url(host, "token"),
                        new JSONObject().put("grant_type", "refresh_token").put("refresh_token", refreshToken).put("app_id", appId))),
                callback::onSuccess, callback::onError);
    }
}
