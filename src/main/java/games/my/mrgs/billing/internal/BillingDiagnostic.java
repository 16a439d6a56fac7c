/*
 * Records, as three flags, whether the game has requested products, started a purchase and started
 * a restore, and turns them into one report line.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The billing's part of the integration report: which of its steps the game used.
 */
public final class BillingDiagnostic extends DiagnosticInfo {
    /**
     * Volatile, so a flag set on one thread is seen when the report is built on another; each flag
     * only ever goes from false to true.
     */
    private volatile boolean productsLoaded;
    private volatile boolean productBought;
    private volatile boolean transactionsRestored;

    private BillingDiagnostic() {
        super();
    }

    public void loadProducts() {
        productsLoaded = true;
    }

    public void buyProduct() {
        productBought = true;
    }

    public void restoreTransactions() {
        transactionsRestored = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSBilling: products requested: " + productsLoaded + ", purchase started: " + productBought
                + ", restore started: " + transactionsRestored;
    }
}
