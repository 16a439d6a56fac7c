/*
 * Forwards every billing call to base. base starts as an UninitializedBilling placeholder until
 * setBase installs the store billing. The delegate and auto-restore choice are kept here, so
 * settings made before the switch are applied to the new base. Receipt checks that come back
 * through the transfer buffer are passed on only when base is a SkuDetailsBilling.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.JsonPurchaseResult;

import java.util.List;

/**
 * The billing the game talks to: it forwards to the store billing the module installed, and keeps
 * the game's delegate and auto-restore choice across that switch.
 */
final class BillingWrapper extends MRGSBilling {
    /**
     * isInitialised tells a real base from this placeholder by identity.
     */
    private final MRGSBilling placeholder = new UninitializedBilling();
    /**
     * volatile, so a base set on one thread is seen by calls from another.
     */
    private volatile MRGSBilling base = placeholder;
    /**
     * Kept so setBase can hand it to each new base.
     */
    private MRGSBillingDelegate delegate;
    private boolean autoRestore;

    void setBase(MRGSBilling base) {
        this.base = base;
        // The remembered delegate and auto-restore choice are replayed, so calls made before the
        // switch still take effect.
        base.setDelegate(delegate);
        base.autoRestoreTransactions(autoRestore);
    }

    boolean isInitialised() {
        return base != placeholder;
    }

    /**
     * Makes the store billing connect to its store.
     */
    void startConnection() {
        final Context context = MRGService.getAppContext();
        if (context != null) {
            // A null callback: the availability check is made only for its side of connecting, and
            // its answer is not wanted.
            base.isBillingAvailable(context, null);
        }
    }

    /**
     * An activity started: the store connection is made again if it was lost.
     */
    void onStart() {
        startConnection();
    }

    /**
     * The backend's answer to a receipt check sent through the transfer buffer.
     */
    void requestSuccess(JsonPurchaseResult result, MRGSMap context) {
        // Other billings do not check receipts this way, so the answer is dropped for them.
        if (base instanceof SkuDetailsBilling) {
            ((SkuDetailsBilling) base).onReceiptChecked(result, context);
        }
    }

    void requestFail(int code, String message, String ts, MRGSMap context) {
        if (base instanceof SkuDetailsBilling) {
            ((SkuDetailsBilling) base).onReceiptCheckFailed(MRGSBillingError.MRGSBillingError(code, message), context);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
        // The delegate is stored before it is forwarded, so a later setBase gives it to the new
        // base too.
        base.setDelegate(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        this.autoRestore = autoRestore;
        base.autoRestoreTransactions(autoRestore);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        base.requestProductsInfo(productsRequest);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    @Override
    public void buyItem(String productId) {
        base.buyItem(productId);
    }

    @Override
    public void buyItem(String productId, String devPayload) {
        base.buyItem(productId, devPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }
}
