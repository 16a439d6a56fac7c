/*
 * Immutable value holding who buys, which product and the request options; the payload is taken
 * from those options on each call.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;

/**
 * A purchase the game asked for, with the user who buys.
 */
public final class PurchaseRequest<Product extends MRGSBillingProduct> {
    private final String userId;
    private final Product product;
    private final MRGSBillingEntities.MRGSBankPurchaseRequest props;

    public PurchaseRequest(String userId, Product product, MRGSBillingEntities.MRGSBankPurchaseRequest props) {
        this.userId = userId;
        this.product = product;
        this.props = props;
    }

    public String getUserId() {
        return userId;
    }

    public Product getProduct() {
        return product;
    }

    public MRGSBillingEntities.MRGSBankPurchaseRequest getProps() {
        return props;
    }

    /**
     * Unwraps the optional developer payload, and null means the request set none. props must not
     * be null here.
     */
    public String getPayload() {
        return props.getDeveloperPayload().orElse(null);
    }
}
