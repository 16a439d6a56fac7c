// Stand-in for Google Play Games services (not served here).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Empty, so the clients here work without it, whereas Play Games needs this call before its
     * clients are used.
     */
    public static void initialize(Context context) {
    }
}
