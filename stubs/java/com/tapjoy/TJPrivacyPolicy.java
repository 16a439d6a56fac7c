// Stand-in for the Tapjoy SDK (not served here): keeps the US privacy string.
package com.tapjoy;

public final class TJPrivacyPolicy {
    public volatile String usPrivacy;

    public void setUSPrivacy(String value) {
        usPrivacy = value;
    }
}
