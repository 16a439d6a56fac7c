// Stand-in for the Chartboost SDK (not served here): keeps the data-use consent it is given.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

public final class Chartboost {
    public static volatile DataUseConsent dataUseConsent;

    private Chartboost() {
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        // Keeps only the last consent given, whatever its privacy standard; Chartboost keeps one
        // consent per standard, so a CCPA consent there does not replace a GDPR one.
        dataUseConsent = consent;
    }
}
