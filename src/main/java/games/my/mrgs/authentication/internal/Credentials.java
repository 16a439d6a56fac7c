package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/**
 * Mutable holder for one sign-in result. The social id is fixed at construction, while the user
 * id, the user and the access token start null and are filled through the setters, as
 * LoginCallbackProxy does, before the object is handed to a login callback.
 */
public final class Credentials implements MRGSCredentials {
    private final String socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAccessToken accessToken;

    public Credentials(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
