/*
 * Fills the product fields from a Play ProductDetails and keeps the details and an offer token for
 * the purchase flow.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.ProductDetails;

import games.my.mrgs.billing.BillingProduct;

import java.util.List;

/**
 * A product of Google Play, with the type the game asked it as ("cons", "subs", ...). A
 * subscription is sold through its first offer.
 */
public final class BillingProductDetails extends BillingProduct {
    private final ProductDetails details;
    private final String offerToken;

    public BillingProductDetails(ProductDetails details, String type) {
        this.details = details;
        this.sku = details.getProductId();
        this.type = type;
        this.title = details.getTitle();
        this.description = details.getDescription();
        final ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        final List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        // A product with subscription offers takes its price, micros and currency from the first
        // pricing phase of the first offer; otherwise the one-time offer is used and the offer
        // token is empty.
        if (offers != null && !offers.isEmpty()) {
            final ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
            offerToken = offers.get(0).getOfferToken();
            price = phase.getFormattedPrice();
            // Micros are kept as a decimal string, so 990000 micros becomes "990000".
            originalPriceMicros = Long.toString(phase.getPriceAmountMicros());
            currency = phase.getPriceCurrencyCode();
        } else {
            offerToken = "";
            // With neither kind of offer, price, micros and currency stay null.
            if (oneTime != null) {
                price = oneTime.getFormattedPrice();
                originalPriceMicros = Long.toString(oneTime.getPriceAmountMicros());
                currency = oneTime.getPriceCurrencyCode();
            }
        }
        // originalPrice always equals the shown price; when a subscription's first phase is an
        // introductory one, both show that phase's price.
        originalPrice = price;
    }

    public ProductDetails getDetails() {
        return details;
    }

    public String getOfferToken() {
        return offerToken;
    }
}
