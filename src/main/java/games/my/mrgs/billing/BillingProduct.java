/*
 * The no-argument constructor leaves the inherited sku unset; the other stores the product id in
 * it.
 */
package games.my.mrgs.billing;

/**
 * A product known by its id only, or the base of a store's product.
 */
public class BillingProduct extends MRGSBillingProduct {

    public BillingProduct() {
    }

    public BillingProduct(String productId) {
        this.sku = productId;
    }
}
