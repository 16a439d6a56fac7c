/*
 * Chooses the store billing once per setup: GooglePlayBilling when newBilling is set, otherwise
 * SkuDetailsBilling. Samsung parameters only produce a log line.
 */
package games.my.mrgs.billing;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.GooglePlayBilling;

/**
 * Picks the store billing: Google Play's product-details billing when the new billing is on,
 * otherwise the SkuDetails billing validated through the transfer buffer.
 */
final class BillingFactory {
    private BillingFactory() {
    }

    static MRGSBilling create(Context context, MRGServiceParams params, MRGSSamsungBillingParams samsungParams, boolean newBilling) {
        // Passing Samsung parameters never selects a Samsung billing; the choice still depends
        // only on newBilling.
        if (samsungParams != null) {
            MRGSLog.d("MRGSBilling: Samsung billing is not part of this app, Google Play billing is used");
        }
        // The context is handed on to the chosen billing's constructor.
        return newBilling ? new GooglePlayBilling(context) : new SkuDetailsBilling(context);
    }
}
