/*
 * Immutable access token value that can be built in code or carried through a Parcel. The Builder
 * requires a non-empty social id and access token and replaces a null scope list with an empty
 * one; the token secret and expiration date may be left unset, as null and 0. writeToParcel and
 * the Parcel constructor must keep the same field order: social id, access token, secret,
 * expiration, scopes.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

public final class AuthToken implements MRGSAccessToken {

    /**
     * Android uses this to rebuild tokens from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel source) {
            return new AuthToken(source);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    private final String socialId;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;

    /**
     * The list is the one passed to the builder, stored by reference, and getGrantedScopes returns
     * that same object.
     */
    private final List<String> grantedScopes;

    private AuthToken(Parcel in) {
        socialId = in.readString();
        accessToken = in.readString();
        tokenSecret = in.readString();
        expirationDate = in.readLong();
        grantedScopes = in.createStringArrayList();
    }

    private AuthToken(Builder builder) {
        this.socialId = builder.socialId;
        this.accessToken = builder.accessToken;
        this.tokenSecret = builder.tokenSecret;
        this.expirationDate = builder.expirationDate;
        this.grantedScopes = builder.grantedScopes;
    }

    public static Builder builder(String socialId) {
        return new Builder(socialId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public List<String> getGrantedScopes() {
        // When no scopes were given this is Collections.emptyList(), which is immutable, so adding
        // to it throws UnsupportedOperationException.
        return grantedScopes;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public String toString() {
        return "MRGSAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenSecret='" + tokenSecret + '\'' +
                ", expirationDate=" + expirationDate +
                ", grantedScopes=" + grantedScopes +
                ", socialId=" + socialId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
    }

    public static final class Builder {

        private String accessToken;
        private long expirationDate;
        private List<String> grantedScopes;
        private String tokenSecret;

        /**
         * Fixed at builder creation; there is no setter, so the only way to change it is a new
         * builder.
         */
        private final String socialId;

        private Builder(String socialId) {
            this.socialId = socialId;
        }

        /**
         * Validates and fills defaults. builder("").build() or a builder with no access token
         * throws IllegalArgumentException, while a null token secret passes unchecked.
         */
        public AuthToken build() {
            if (MRGSStringUtils.isEmpty(socialId)) {
                throw new IllegalArgumentException("Social id cannot be null or empty.");
            }
            if (MRGSStringUtils.isEmpty(accessToken)) {
                throw new IllegalArgumentException("Access token cannot be null or empty.");
            }
            if (grantedScopes == null) {
                // Defaulting here means every built token returns a non-null scope list.
                grantedScopes = Collections.emptyList();
            }

            return new AuthToken(this);
        }

        public Builder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder withExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder withGrantedScopes(List<String> grantedScopes) {
            this.grantedScopes = grantedScopes;
            return this;
        }

        public Builder withTokenSecret(String tokenSecret) {
            this.tokenSecret = tokenSecret;
            return this;
        }
    }
}
