/*
 * Carries the Facebook app id as an immutable module parameter, created through init, which checks
 * the id first, and duplicated by copy.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSFacebookAuthParams implements MRGSModuleParams {

    private final String appId;

    MRGSFacebookAuthParams(MRGSFacebookAuthParams other) {
        this.appId = other.appId;
    }

    MRGSFacebookAuthParams(String appId) {
        this.appId = appId;
    }


    /**
     * The package-private constructors skip the check, so init is the public path that validates
     * the app id.
     */
    public static MRGSFacebookAuthParams init(String appId) {
        Preconditions.checkStringNotEmpty(appId, "Facebook appId cannot be null or empty.");
        return new MRGSFacebookAuthParams(appId);
    }

    @Override
    public MRGSFacebookAuthParams copy() {
        return new MRGSFacebookAuthParams(this);
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "MRGSFacebookAuthParams{" +
                "appId='" + appId + '\'' +
                '}';
    }
}
