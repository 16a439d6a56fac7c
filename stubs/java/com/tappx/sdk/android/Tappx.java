// Stand-in for the Tappx SDK (not served here): its privacy manager.
package com.tappx.sdk.android;

import android.content.Context;

public final class Tappx {
    private static final TappxPrivacyManager MANAGER = new TappxPrivacyManager();

    private Tappx() {
    }

    public static TappxPrivacyManager getPrivacyManager(Context context) {
        return MANAGER;
    }
}
