/*
 * Fetches received game requests with their sender, message, data and creation time, and passes on
 * the answer's data list unchanged. A missing or non-list data field gives an empty MRGSList, so
 * success never carries null.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSList;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * The game requests the user received.
 */
public final class GameRequests {
    private final Token token;

    public GameRequests(Token token) {
        this.token = token;
    }

    public void execute(MRGSSocial.GameRequestCallback callback) {
        Graph.call(Graph.url(token, "me/apprequests", "id,from,message,data,created_time"), false, answer -> {
            final Object data = answer.get("data");
            callback.onSuccess(data instanceof MRGSList ? (MRGSList) data : new MRGSList());
        }, callback::onError);
    }
}
