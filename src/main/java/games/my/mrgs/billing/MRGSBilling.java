/*
 * Declares the purchase API that games call: product queries, three ways to buy, restore,
 * availability checks, promo codes and the subscription page. Callers reach it only through
 * getInstance, which always returns the one BillingWrapper made when the class loads. Answers come
 * back through the delegate given to setDelegate.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * In-app purchases: product info, buying, restoring. Its one instance forwards to the store billing
 * that the billing module chose at start.
 */
public abstract class MRGSBilling {
    /**
     * Created once when the class loads and never replaced, so every getInstance call returns the
     * same object.
     */
    private static final BillingWrapper INSTANCE = new BillingWrapper();

    public static MRGSBilling getInstance() {
        return INSTANCE;
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest);

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(String productId);

    public abstract void buyItem(String productId);

    public abstract void buyItem(String productId, String devPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void restoreTransaction();

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract boolean isBillingAvailable(Context context);

    /**
     * Asynchronous form: the answer arrives through the callback instead of a return value.
     */
    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract String getBillingName();

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }
}
