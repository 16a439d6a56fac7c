/*
 * Entry point for MyGames store purchases: getInstance always returns the one DelegatingBilling
 * created when the class loads.
 */
package games.my.mrgs.billing;

/**
 * Purchases through the MyGames store.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {
    private static final DelegatingBilling INSTANCE = new DelegatingBilling();

    public static MRGSMyGamesBilling getInstance() {
        return INSTANCE;
    }
}
