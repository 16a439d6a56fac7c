/*
 * Forwards every billing call to a replaceable base, so callers can hold one instance while the
 * implementation behind it changes. The base starts as an UninitializedBilling, which answers
 * calls made before setup. setBase swaps in the real implementation, and the billing module's init
 * installs a MyGamesBillingImpl this way. No state is kept here apart from the current base.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

final class DelegatingBilling extends MRGSMyGamesBilling {
    /**
     * Typed as MRGSBilling so the placeholder fits, although setBase accepts only
     * MRGSMyGamesBilling.
     */
    private MRGSBilling base;

    DelegatingBilling() {
        base = new UninitializedBilling();
    }

    /**
     * Replaces the target for all later calls; nothing held by the previous base, such as its
     * delegate, is carried over.
     */
    public final void setBase(@NonNull MRGSMyGamesBilling base) {
        this.base = base;
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        base.autoRestoreTransactions(autoRestore);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }

    @Override
    public void buyItem(@NonNull String productId) {
        base.buyItem(productId);
    }

    @Override
    public void buyItem(@NonNull String productId, String devPayload) {
        base.buyItem(productId, devPayload);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(@NonNull String productId) {
        return base.getProductInfo(productId);
    }

    @Override
    public void isBillingAvailable(
            @NonNull Context context,
            @Nullable MRGSBilling.MRGSBillingAvailableCallback callback
    ) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public boolean isBillingAvailable(@NonNull Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(@NonNull String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void requestProductsInfo(@NonNull MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        base.requestProductsInfo(productsRequest);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    /**
     * Stores the delegate on the current base only, so a delegate set before setBase stays with
     * the old placeholder.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        base.setDelegate(delegate);
    }
}
