/*
 * Reads the user's friends list from the Graph API with the same fields a user lookup asks for,
 * and turns each entry into an MRGSUser. The call runs through Graph.call, so the callback runs on
 * its background thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's friends who play the game.
 */
public final class FriendsRequest {
    private final Token token;

    public FriendsRequest(Token token) {
        this.token = token;
    }

    public void execute(FriendsRequestCallback callback) {
        Graph.call(Graph.url(token, "me/friends", UserRequest.FIELDS), false, answer -> {
            final List<MRGSUser> friends = new ArrayList<>();
            // A missing or non-list data field yields an empty list. An entry that is not a map
            // throws inside the answer handler, and Graph.call reports it as an API error.
            final Object data = answer.get("data");
            if (data instanceof MRGSList) {
                for (Object friend : (MRGSList) data) {
                    // Each user is parsed with the token's game-login flag.
                    friends.add(FacebookUtils.parseUser((MRGSMap) friend, token.isGameLogin()));
                }
            }
            callback.onSuccess(friends);
        }, callback::onError);
    }

    /**
     * A separate type from MRGSSocial.FriendsCallback with the same two methods, so one cannot be
     * passed where the other is expected.
     */
    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }
}
