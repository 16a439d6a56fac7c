/*
 * Plain data holder for a store product. Subclasses fill the protected fields from store data, and
 * callers read a subset of them through the getters.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * A product of the store; micro amounts are decimal strings.
 */
public class MRGSBillingProduct {
    protected String rawPurchaseInfo;
    protected String sku;
    protected String originalPrice;
    protected String originalPriceMicros;
    protected String introductoryPrice;
    protected String introductoryPeriod;
    protected String introductoryPriceCycles;
    protected String introductoryPriceMicros;
    protected String price;
    protected String currency;
    protected String type;
    protected String title;
    protected String description;
    protected String purchaseToken;
    protected String developerPayload;
    protected MRGSMap dictionary;

    public String getSku() {
        return sku;
    }

    /**
     * "cons" for consumables, "subs" for subscriptions, any other type for the rest.
     */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The price as the store shows it.
     */
    public String getPrice() {
        return price;
    }

    /**
     * Returns originalPriceMicros, which is a separate field from price; the two describe the same
     * offer only where a subclass fills them from it, as BillingProductDetails does.
     */
    public String getPriceMicros() {
        return originalPriceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a BillingProductDetails prints under that name rather
        // than this one.
        return getClass().getSimpleName() + "{sku='" + sku + "', type='" + type + "', price='" + price + "'}";
    }
}
