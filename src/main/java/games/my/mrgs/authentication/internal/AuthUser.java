/*
 * Immutable user profile keyed by userId, made through the Builder or rebuilt from a Parcel. The
 * Builder rejects an empty userId or socialId and turns every null optional field into "", so a
 * user from build has no null name fields. equals and hashCode use userId only. getDisplayName
 * picks the most complete name available and falls back to a fixed placeholder.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

public final class AuthUser implements MRGSUser {
    /**
     * Typed as MRGSUser, so newArray returns MRGSUser[] while createFromParcel always yields an
     * AuthUser.
     */
    public static final Parcelable.Creator<MRGSUser> CREATOR = new Parcelable.Creator<MRGSUser>() {

        @Override
        public MRGSUser createFromParcel(Parcel source) {
            return new AuthUser(source);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    /**
     * The sole identity field for equals and hashCode.
     */
    private final String userId;

    private final String nickName;
    private final String firstName;
    private final String lastName;
    private final String middleName;

    private final String fullName;
    private final String birthDate;
    private final String gender;
    private final String avatarUrl;
    private final String location;
    private final String socialId;

    /**
     * Reads in the same order as writeToParcel; fullName comes before firstName on both sides.
     */
    private AuthUser(Parcel in) {
        userId = in.readString();

        nickName = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();

        birthDate = in.readString();
        location = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();

        socialId = in.readString();
    }

    public static Builder builder(String userId, String socialId) {
        return new Builder(userId, socialId);
    }

    private AuthUser(Builder builder) {
        this.userId = builder.userId;
        this.nickName = builder.nickName;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.middleName = builder.middleName;
        this.fullName = builder.fullName;
        this.birthDate = builder.birthDate;
        this.gender = builder.gender;
        this.avatarUrl = builder.avatarUrl;
        this.location = builder.location;

        this.socialId = builder.socialId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AuthUser that = (AuthUser) o;
        // Only userId is compared, so two users with the same id but different names or socialId
        // are equal.
        return userId.equals(that.userId);
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public String getDisplayName() {
        // Examples: fullName "Ann Lee" is returned as is; with fullName "", firstName "Ann" and
        // lastName "Lee" gives "Ann Lee"; lastName "" gives just "Ann"; with no names and nickName
        // "ann7" gives "ann7"; with nothing set gives "No Name".
        if (MRGSStringUtils.isNotEmpty(fullName)) {
            return fullName;
        } else if (MRGSStringUtils.isNotEmpty(firstName)) {
            return MRGSStringUtils.isNotEmpty(lastName) ? firstName + " " + lastName : firstName;
        } else {
            return MRGSStringUtils.isNotEmpty(nickName) ? nickName : "No Name";
        }
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getMiddleName() {
        return middleName;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, so equal users always share a hash code.
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", gender='" + gender + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", location='" + location + '\'' +
                ", socialId=" + socialId +
                '}';
    }

    /**
     * Field order here must stay in step with the Parcel constructor, or fields come back swapped.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(birthDate);
        dest.writeString(location);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
        dest.writeString(socialId);
    }

    /**
     * userId and socialId are fixed at creation; the other fields are optional, and each setter
     * returns the builder so calls can be chained.
     */
    public static final class Builder {
        private final String userId;
        private final String socialId;

        private String nickName;
        private String firstName;
        private String lastName;
        private String middleName;
        private String fullName;
        private String birthDate;
        private String gender;
        private String avatarUrl;
        private String location;

        private Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        /**
         * Both ids are checked before any defaults are filled, so a bad id fails before an object
         * is made.
         */
        public MRGSUser build() {
            Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty");
            Preconditions.checkStringNotEmpty(socialId, "socialId cannot be null");

            // Optional fields left unset or set to null become "", which lets getDisplayName and
            // callers test for emptiness without null checks and makes toString show '' rather
            // than 'null'.
            if (nickName == null) {
                nickName = "";
            }
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }
            if (middleName == null) {
                middleName = "";
            }
            if (fullName == null) {
                fullName = "";
            }
            if (birthDate == null) {
                birthDate = "";
            }
            if (gender == null) {
                gender = "";
            }
            if (avatarUrl == null) {
                avatarUrl = "";
            }
            if (location == null) {
                location = "";
            }

            return new AuthUser(this);
        }

        /**
         * Later calls replace earlier values, and null is allowed because build turns it into "".
         */
        public Builder withAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder withBirthDate(String birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder withGender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withMiddleName(String middleName) {
            this.middleName = middleName;
            return this;
        }

        public Builder withNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }
    }
}
