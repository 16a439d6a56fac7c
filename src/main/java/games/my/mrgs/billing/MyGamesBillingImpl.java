/*
 * Answers every billing call with a refusal. Product requests and purchases post an error with
 * code 0 to the delegate on the UI thread. Availability checks answer false and product lookups
 * return nothing. Restore, promo codes and the subscription page only write a debug log line.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MyGames store billing: this code doesn't reach the MyGames store app, so the store
 * is not available and product requests and purchases fail with code 0.
 */
final class MyGamesBillingImpl extends MRGSMyGamesBilling {
    private static final String NOT_AVAILABLE = "MyGames store is not available";
    /**
     * Volatile so a delegate set on one thread is seen by calls from another; each method copies
     * it once into a local, so a concurrent setDelegate(null) can't clear it between the null
     * check and the posted call.
     */
    private volatile MRGSBillingDelegate delegate;

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            final BankProductsResponse response = BankProductsResponse.newInstance(new MRGSError(0, NOT_AVAILABLE));
            MRGSThreadUtil.runOnUiThread(() -> delegate.onReceiveProductsError(response));
        }
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return Collections.emptyList();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return null;
    }

    @Override
    public void buyItem(String productId) {
        buyItem(productId, null);
    }

    @Override
    public void buyItem(String productId, String devPayload) {
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            final BankPurchaseResult result = new BankPurchaseResult(productId, null, new MRGSError(0, NOT_AVAILABLE), devPayload);
            MRGSThreadUtil.runOnUiThread(() -> delegate.onReceiveFailedPurchase(result));
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // Only the product id and payload are used; an absent payload is passed on as null, and
        // any other request field is ignored.
        buyItem(request.getProductId(), request.getDeveloperPayload().orElse(null));
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d("MRGSMyGamesBilling: " + NOT_AVAILABLE);
    }

    /**
     * Ignored, because restoreTransaction never queries purchases here, so the flag would have no
     * effect.
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // A null callback is skipped. The answer is given at once on the calling thread, unlike
        // the delegate answers, which are posted to the UI thread.
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d("MRGSMyGamesBilling: " + NOT_AVAILABLE);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("MRGSMyGamesBilling: " + NOT_AVAILABLE);
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }
}
