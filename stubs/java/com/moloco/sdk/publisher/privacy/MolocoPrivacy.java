// Stand-in for the Moloco SDK (not served here): keeps the privacy settings.
package com.moloco.sdk.publisher.privacy;

public final class MolocoPrivacy {
    public static volatile PrivacySettings settings;

    private MolocoPrivacy() {
    }

    public static void setPrivacy(PrivacySettings privacySettings) {
        settings = privacySettings;
    }

    public static final class PrivacySettings {
        public final Boolean isUserConsent;
        public final Boolean isAgeRestrictedUser;
        public final Boolean isDoNotSell;

        public PrivacySettings(Boolean isUserConsent, Boolean isAgeRestrictedUser, Boolean isDoNotSell) {
            this.isUserConsent = isUserConsent;
            this.isAgeRestrictedUser = isAgeRestrictedUser;
            this.isDoNotSell = isDoNotSell;
        }
    }
}
