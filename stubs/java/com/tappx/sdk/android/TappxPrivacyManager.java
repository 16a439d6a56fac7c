// Stand-in for the Tappx SDK (not served here): keeps the US privacy string.
package com.tappx.sdk.android;

public final class TappxPrivacyManager {
    public volatile String usPrivacy;

    public void setUSPrivacy(String value) {
        usPrivacy = value;
    }
}
