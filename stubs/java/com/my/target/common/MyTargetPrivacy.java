// Stand-in for the myTarget SDK (not asked of the registry, maker's package family): keeps the
// CCPA consent.
package com.my.target.common;

public final class MyTargetPrivacy {
    public static volatile Boolean ccpaUserConsent;

    private MyTargetPrivacy() {
    }

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }
}
