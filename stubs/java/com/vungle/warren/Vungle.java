// Stand-in for the Vungle SDK (not served here): keeps the CCPA status.
package com.vungle.warren;

public final class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public static volatile Consent ccpaStatus;

    private Vungle() {
    }

    public static void updateCCPAStatus(Consent consent) {
        ccpaStatus = consent;
    }
}
