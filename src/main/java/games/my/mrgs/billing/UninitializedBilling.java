/*
 * Stands in for billing before a real implementation is installed, answering every call without
 * reaching a store. Each method logs that billing is not initialised. Queries return neutral
 * values ("unknown", an empty list, null, false). Purchase, promo-code and product requests report
 * a failure with code 0 to the delegate, if one was set through setDelegate. Calls that produce no
 * result, such as restore or opening subscription management, only log.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class UninitializedBilling extends MRGSBilling {
    /**
     * Empty until setDelegate is called; failure reports are dropped while it is empty.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // The request's own payload is not passed on; the failure carries an empty payload.
        notifyPurchaseFailure(request.getProductId(), "");
    }

    @Override
    public void buyItem(@NonNull String productId) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        notifyPurchaseFailure(productId, "");
    }

    @Override
    public void buyItem(@NonNull String productId, String devPayload) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // Unlike the other overloads, this one echoes the caller's payload back in the failure
        // result.
        notifyPurchaseFailure(productId, devPayload);
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return "unknown";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(@NonNull String productId) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return null;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        if (callback != null) {
            // The callback is answered at once with false; a null callback is skipped.
            callback.onAvailable(false);
        }
    }

    @Override
    public boolean isBillingAvailable(@NonNull Context context) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return false;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override
    public void redeemPromoCode(@NonNull String promoCode) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // The promo code is reported in the product id slot of the failure result.
        notifyPurchaseFailure(promoCode, "");
    }

    @Override
    public void requestProductsInfo(@NonNull MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // Without a delegate the request ends after the log.
        if(delegate != null && delegate.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    0,
                    "billing wasn't initialized"
            );
            BankProductsResponse response = BankProductsResponse.newInstance(error);
            delegate.get().onReceiveProductsError(response);
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // ofNullable lets a null argument clear the delegate, which stops later failure reports.
        this.delegate = Optional.ofNullable(delegate);
    }

    /**
     * Builds one failure result per call and hands it to onReceiveFailedPurchase; with no delegate
     * it does nothing.
     */
    private void notifyPurchaseFailure(@NonNull String productId, String payload) {
        if(delegate != null && delegate.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    0,
                    "billing wasn't initialized"
            );
            BankPurchaseResult result = new BankPurchaseResult(
                    productId,
                    null,
                    error,
                    payload
            );
            delegate.get().onReceiveFailedPurchase(result);
        }
    }
}
