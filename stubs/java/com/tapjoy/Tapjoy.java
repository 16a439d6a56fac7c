// Stand-in for the Tapjoy SDK (not served here): its privacy policy.
package com.tapjoy;

public final class Tapjoy {
    private static final TJPrivacyPolicy POLICY = new TJPrivacyPolicy();

    private Tapjoy() {
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return POLICY;
    }
}
