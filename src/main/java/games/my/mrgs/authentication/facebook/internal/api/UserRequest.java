/*
 * Fetches one Facebook profile through the Graph API. execute builds the URL from the token, the
 * user id and FIELDS, then passes the answer to FacebookUtils.parseUser, or passes the error
 * straight to the callback.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * A user's profile: the token's own user, or another by id.
 */
public final class UserRequest {
    /**
     * Comma-separated Graph fields, sent the same whichever user is asked for.
     */
    static final String FIELDS = "id,name,first_name,last_name,middle_name,gender,birthday";
    private final Token token;
    private final String userId;

    public UserRequest(Token token) {
        // "me" is the Graph API alias for the user the token belongs to.
        this(token, "me");
    }

    public UserRequest(Token token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public void execute(UserRequestCallback callback) {
        Graph.call(Graph.url(token, userId, FIELDS), false,
                answer -> callback.onSuccess(FacebookUtils.parseUser(answer, token.isGameLogin())), callback::onError);
    }

    public interface UserRequestCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }
}
