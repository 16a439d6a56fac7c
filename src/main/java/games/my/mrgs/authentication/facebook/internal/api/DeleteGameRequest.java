/*
 * Deletes one received game request by sending a POST to its Graph path with a delete method
 * parameter. Success ignores the answer's contents, and errors go straight to the callback.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * Deletes a game request the user received.
 */
public final class DeleteGameRequest {
    private final Token token;
    private final String requestId;

    public DeleteGameRequest(Token token, String requestId) {
        this.token = token;
        this.requestId = requestId;
    }

    public void execute(MRGSSocial.GameRequestDeleteCallback callback) {
        // The token is appended by hand because the two-argument url adds no query parameters.
        Graph.call(Graph.url(token, requestId).appendQueryParameter("method", "delete")
                .appendQueryParameter("access_token", token.getAccessToken()), true, answer -> callback.onSuccess(), callback::onError);
    }
}
