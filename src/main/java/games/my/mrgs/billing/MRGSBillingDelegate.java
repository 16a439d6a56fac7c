/*
 * Callback interface through which a billing reports its results: one method each for a
 * product-list answer or error, four for a purchase's outcome (success, failure, cancel, pending),
 * and one for the end of a restore.
 */
package games.my.mrgs.billing;

/**
 * Hears the billing's answers, on the UI thread.
 */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
