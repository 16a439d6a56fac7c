/*
 * Adapts a Play Billing SkuDetails into the shared BillingProduct fields, copying prices,
 * intro-offer details and texts once at construction and keeping the SkuDetails for later calls.
 * The raw JSON is also parsed into a map to pick up optional purchaseToken and developerPayload
 * values.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

final class SkuDetailsProduct extends BillingProduct {
    private final SkuDetails skuDetails;

    private SkuDetailsProduct(@NonNull SkuDetails skuDetails, String type) {
        this.skuDetails = skuDetails;
        this.rawPurchaseInfo = skuDetails.getOriginalJson();
        // The parsed map can be null, which is why both lookups below check it first.
        this.dictionary = MRGSJson.mapWithString(this.rawPurchaseInfo);
        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        // Micros amounts are stored as decimal strings, e.g. 990000 becomes "990000".
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        this.price = skuDetails.getPrice();
        this.type = type;
        this.currency = skuDetails.getPriceCurrencyCode();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        if (this.dictionary != null && this.dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) this.dictionary.valueForKey("purchaseToken");
        }
        if (this.dictionary != null && this.dictionary.containsKey("developerPayload")) {
            // The developerPayload value is itself a JSON string; only its inner developerPayload
            // entry is kept, and a value that does not parse leaves the field unset.
            MRGSMap developerPayloadMap = MRGSJson.mapWithString((String) this.dictionary.valueForKey("developerPayload"));
            if (developerPayloadMap != null) {
                this.developerPayload = (String) developerPayloadMap.objectForKey("developerPayload");
            }
        }
    }

    /**
     * The product keeps the type it was requested as ("cons", "non-cons", "subs").
     */
    static SkuDetailsProduct create(@NonNull SkuDetails skuDetails, String type) {
        return new SkuDetailsProduct(skuDetails, type);
    }

    final SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * Read from the SkuDetails on each call rather than from rawPurchaseInfo.
     */
    final String getOriginalJson() {
        return skuDetails.getOriginalJson();
    }
}
