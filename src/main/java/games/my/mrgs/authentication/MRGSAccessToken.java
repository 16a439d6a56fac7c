/*
 * Read-only view of a network's token and its granted scopes, which can be passed in a Parcel, for
 * example between activities.
 */
package games.my.mrgs.authentication;

import android.os.Parcelable;

import java.util.List;

/**
 * A network's access token; the expiration date is in Unix seconds.
 */
public interface MRGSAccessToken extends Parcelable {
    String getSocialId();

    String getAccessToken();

    String getTokenSecret();

    long getExpirationDate();

    List<String> getGrantedScopes();
}
