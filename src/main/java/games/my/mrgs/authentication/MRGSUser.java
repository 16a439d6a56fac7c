/*
 * A network profile that can be passed in a Parcel. Name parts, birth date, gender, location and
 * avatar URL are all plain strings, alongside the user id and the network's social id.
 */
package games.my.mrgs.authentication;

import android.os.Parcelable;

/**
 * A player's profile on a network.
 */
public interface MRGSUser extends Parcelable {
    String getUserId();

    String getSocialId();

    String getDisplayName();

    String getFirstName();

    String getLastName();

    String getMiddleName();

    String getFullName();

    String getNickName();

    String getBirthDate();

    String getGender();

    String getAvatarUrl();

    String getLocation();
}
