/*
 * Receives purchase updates from the store's billing flow and only writes a debug log line with
 * the response code and the number of purchases. Nothing in the purchases is read beyond their
 * count.
 */
package games.my.mrgs.internal;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;

/**
 * Where the store's purchase updates go for install-attribution tracking; no tracking SDK is part
 * of this app, so they are logged.
 */
public final class MRGSMobTrackingDispatcher {
    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchPurchaseUpdated(int responseCode, ArrayList<Purchase> purchases) {
        MRGSLog.d("MRGSMobTrackingDispatcher: purchases updated, code " + responseCode + ", purchases " + purchases.size());
    }
}
