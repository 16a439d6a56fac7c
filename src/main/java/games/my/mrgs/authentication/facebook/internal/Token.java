/*
 * Holds a Facebook access token with its absolute expiry time and granted scopes, and can be
 * written to and rebuilt from a Parcel. fromBundle builds a token from a response bundle, and
 * refresh and updateGrantedPermissions change it in place. Most accessors and checks are
 * synchronized on the instance.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Token implements Parcelable {

    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String EXPIRES_IN_KEY = "expires_in";
    public static final String FRIENDS_SCOPE = "user_friends";
    public static final String GRANTED_SCOPE_KEY = "granted_scope";

    private String token;
    private long expireDate;
    private List<String> grantedScope;

    /**
     * Reads in the order writeToParcel writes: string, long, string list. Changing one side alone
     * breaks restoring.
     */
    protected Token(Parcel in) {
        token = in.readString();
        expireDate = in.readLong();
        this.grantedScope = in.createStringArrayList();
    }

    public Token(String token, long expireDate, List<String> grantedScope) {
        this.token = token;
        this.expireDate = expireDate;
        // The list is copied, so later changes to the caller's list don't reach the token.
        this.grantedScope = new ArrayList<>(grantedScope);
    }

    /**
     * expires_in is relative and is converted to an absolute time using MRGS.timeUnix(); for
     * example, now 1000 plus expires_in 3600 gives 4600. Scopes are split on commas without
     * trimming, and a missing value gives an empty list.
     */
    public static Token fromBundle(Bundle bundle) {
        String accessToken = bundle.getString(ACCESS_TOKEN_KEY);
        long expiresIn = Utility.getBundleLong(bundle, EXPIRES_IN_KEY);
        long expiresAt = MRGS.timeUnix() + expiresIn;
        String grantedScopes = bundle.getString(GRANTED_SCOPE_KEY);

        List<String> grantedScope = new ArrayList<>();

        if (grantedScopes != null) {
            String[] scopesList = grantedScopes.split(",");
            grantedScope.addAll(Arrays.asList(scopesList));
        }

        return new Token(accessToken, expiresAt, grantedScope);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeString(token);
        dst.writeLong(expireDate);
        dst.writeStringList(grantedScope);
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    public synchronized String getAccessToken() {
        return token;
    }

    public synchronized long getExpireDate() {
        return expireDate;
    }

    /**
     * Returns the internal list itself, so updateGrantedPermissions changes what earlier callers
     * see.
     */
    public synchronized List<String> getGrantedScope() {
        return grantedScope;
    }

    @SuppressWarnings("unused")
    public boolean hasScope(String scope) {
        return grantedScope.contains(scope);
    }

    public synchronized boolean isGameLogin() {
        return (token != null) && token.startsWith("GG");
    }

    /**
     * Expiry must be strictly later than now, so an expiry equal to now counts as expired.
     */
    public synchronized boolean isValid() {
        return token != null && expireDate > MRGS.timeUnix();
    }

    /**
     * A field is replaced only when the map holds a non-empty access_token or a positive
     * expires_at; otherwise the old value is kept. expires_at is already absolute, unlike
     * expires_in.
     */
    public synchronized void refresh(MRGSMap data) {
        String accessToken = (String) data.get("access_token");
        if (!MRGSStringUtils.isEmpty(accessToken)) {
            this.token = accessToken;
        }

        Integer expiresAt = (Integer) data.get("expires_at");
        if (expiresAt != null && expiresAt > 0) {
            this.expireDate = expiresAt;
        }
    }

    public synchronized void updateGrantedPermissions(List<String> permissions) {
        this.grantedScope.clear();
        this.grantedScope.addAll(permissions);
    }
}
