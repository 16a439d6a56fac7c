/*
 * Exchanges the current token for a longer-lived one through the Graph OAuth endpoint. On success
 * it copies the current token, lets Token.refresh update the copy from the answer, and passes the
 * copy to the login callback. The original Token object is never passed to refresh.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;

import java.util.ArrayList;

/**
 * A longer-lived token for the current one; the answer gives "access_token" and "expires_at".
 */
public final class TokenRequest {
    private final String facebookAppId;
    private final Token token;

    public TokenRequest(String facebookAppId, Token token) {
        this.facebookAppId = facebookAppId;
        this.token = token;
    }

    public void execute(FacebookLogin callback) {
        Graph.call(Graph.url(token, "oauth/access_token")
                .appendQueryParameter("grant_type", "fb_exchange_token")
                .appendQueryParameter("client_id", facebookAppId)
                .appendQueryParameter("fb_exchange_token", token.getAccessToken()), false, answer -> {
            // The scopes go into a new list, so the copy and the original do not share one scope
            // list.
            final Token refreshed = new Token(token.getAccessToken(), token.getExpireDate(), new ArrayList<>(token.getGrantedScope()));
            refreshed.refresh(answer);
            callback.onSuccess(refreshed);
        }, callback::onError);
    }
}
