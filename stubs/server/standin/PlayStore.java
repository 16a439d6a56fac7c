/*
 * Only the newer billing calls are served, from in-memory maps with fixed product and purchase
 * data; every other call throws instead of being answered as the real store does.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.play_billing.zzaa;
import com.google.android.gms.internal.play_billing.zzac;
import com.google.android.gms.internal.play_billing.zzae;
import com.google.android.gms.internal.play_billing.zzag;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzak;
import com.google.android.gms.internal.play_billing.zzan;
import com.google.android.gms.internal.play_billing.zzap;
import com.google.android.gms.internal.play_billing.zzar;
import com.google.android.gms.internal.play_billing.zzy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's Play Store billing service (package com.android.vending), which the
 * billing library binds to and calls in process. It holds no products and no purchases until a
 * test's own call gives them, and answers the library's calls from what it holds: billing
 * supported, product and SKU details, owned purchases, consume, acknowledge and the buy intent.
 * The store's purchase screen answers only when a test's own call approves or cancels it.
 */
public final class PlayStore extends zzar implements zzan {
    private static final String PACKAGE = "com.android.vending";
    private static PlayStore instance;

    private final Application application;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private Bundle launch;
    private int orders;

    private PlayStore(Application application) {
        super("com.android.vending.billing.IInAppBillingService");
        this.application = application;
    }

    /** Installs the store on this device (once per app): the billing library's bind reaches it. */
    public static synchronized PlayStore install() {
        final Application application = RuntimeEnvironment.getApplication();
        if (instance == null || instance.application != application) {
            instance = new PlayStore(application);
            final Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
            final ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = PACKAGE;
            info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
            shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
            final ComponentName service = new ComponentName(PACKAGE, info.serviceInfo.name);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(service), service, instance);
        }
        return instance;
    }

    public static PlayStore get() {
        return install();
    }

    /** A product as the store lists it: type "inapp" or "subs", its price in micros. */
    public synchronized void putProduct(String productId, String type, String title, long priceMicros, String currency) throws JSONException {
        // The price string is the currency code and the amount to two decimals, so 1_990_000
        // micros in USD gives "USD 1.99", where Play formats it for the locale, as in "$1.99".
        products.put(productId, new JSONObject().put("productId", productId).put("type", type).put("title", title)
                .put("priceMicros", priceMicros).put("currency", currency)
                .put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1_000_000.0)));
    }

    /** A purchase the player already owns; its token. */
    public synchronized String own(String productId) throws JSONException {
        return order(productId, null).getString("purchaseToken");
    }

    /** The product ids the player owns. */
    public synchronized List<String> ownedProducts() {
        final List<String> ids = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            ids.add(purchase.optString("productId"));
        }
        return ids;
    }

    public synchronized boolean isAcknowledged(String token) {
        return owned.containsKey(token) && owned.get(token).optBoolean("acknowledged");
    }

    /** The player pays on the store's purchase screen: the store owns a new purchase; its token. */
    public String approve() throws JSONException {
        final Bundle asked = takeLaunch();
        final JSONObject purchase;
        synchronized (this) {
            purchase = order(asked.getString("sku"), asked.getString("accountId"));
            owned.remove(asked.getString("oldSkuPurchaseToken"));
        }
        final Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", signature(purchase));
        answer(Activity.RESULT_OK, data);
        return purchase.getString("purchaseToken");
    }

    /** The player leaves the store's purchase screen. */
    public void cancel() {
        takeLaunch();
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    /** Waits (10 s at most) for the app to open the store's purchase screen. */
    private Bundle takeLaunch() {
        for (int i = 0; i < 500 && !hasLaunch(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (this) {
            if (launch == null) {
                throw new IllegalStateException("the store's purchase screen is not open");
            }
            final Bundle asked = launch;
            launch = null;
            return asked;
        }
    }

    private synchronized boolean hasLaunch() {
        return launch != null;
    }

    /** The library's purchase screen, opened by launchBillingFlow, gets the store screen's result. */
    private void answer(int resultCode, Intent data) {
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            if (ProxyBillingActivity.class.getName().equals(started.getComponent().getClassName())) {
                final ProxyBillingActivity screen = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
                shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, resultCode, data);
                return;
            }
        }
        throw new IllegalStateException("the billing library opened no purchase screen");
    }

    private JSONObject order(String productId, String accountId) throws JSONException {
        orders++;
        // Order ids count up from GPA.0000-1 and each token is a random UUID, a dot and the
        // product id, unlike Play's opaque tokens; purchaseState 0 marks the purchase as
        // purchased.
        final JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", application.getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID() + "." + productId).put("quantity", 1).put("acknowledged", false);
        if (accountId != null) {
            purchase.put("obfuscatedAccountId", accountId);
        }
        owned.put(purchase.getString("purchaseToken"), purchase);
        return purchase;
    }

    /**
     * This is not an RSA signature, only "signed:" and the order id, so it would not verify
     * against the app's Play licence key.
     */
    private static String signature(JSONObject purchase) {
        return "signed:" + purchase.optString("orderId");
    }

    private static Bundle response(int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putString("DEBUG_MESSAGE", "");
        return bundle;
    }

    /** isBillingSupported: every type, up to the library's newest level. */
    @Override
    public int zzy(int apiVersion, String packageName, String type) {
        return 0;
    }

    /** getSkuDetails with extra params: product details or SKU details for the ids asked. */
    @Override
    public synchronized Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
        final boolean productDetails = "PRODUCT_DETAILS".equals(extras.getString("SKU_DETAILS_RESPONSE_FORMAT"));
        final ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                final JSONObject product = products.get(id);
                if (product != null && product.getString("type").equals(type)) {
                    details.add((productDetails ? productDetails(product) : skuDetails(product)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    private static JSONObject productDetails(JSONObject product) throws JSONException {
        final JSONObject price = new JSONObject().put("priceAmountMicros", product.getLong("priceMicros"))
                .put("priceCurrencyCode", product.getString("currency")).put("formattedPrice", product.getString("price"));
        final JSONObject details = new JSONObject().put("productId", product.getString("productId")).put("type", product.getString("type"))
                .put("title", product.getString("title")).put("name", product.getString("title")).put("description", product.getString("title"))
                .put("skuDetailsToken", "details-" + product.getString("productId"));
        if ("subs".equals(product.getString("type"))) {
            // Every subscription gets one monthly base plan with infinite recurrence and no other
            // offers, whatever plans the real product has.
            price.put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0);
            return details.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject().put("basePlanId", "monthly")
                    .put("offerIdToken", "offer-" + product.getString("productId")).put("offerTags", new JSONArray())
                    .put("pricingPhases", new JSONArray().put(price))));
        }
        return details.put("oneTimePurchaseOfferDetails", price);
    }

    private static JSONObject skuDetails(JSONObject product) throws JSONException {
        return new JSONObject().put("productId", product.getString("productId")).put("type", product.getString("type"))
                .put("title", product.getString("title")).put("description", product.getString("title"))
                .put("price", product.getString("price")).put("price_amount_micros", product.getLong("priceMicros"))
                .put("price_currency_code", product.getString("currency")).put("skuDetailsToken", "details-" + product.getString("productId"));
    }

    /** getPurchases with extra params: the purchases owned of that type. */
    @Override
    public synchronized Bundle zzj(int apiVersion, String packageName, String type, String continuation, Bundle extras) {
        final ArrayList<String> ids = new ArrayList<>();
        final ArrayList<String> data = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (products.get(purchase.optString("productId")).optString("type").equals(type)) {
                ids.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add(signature(purchase));
            }
        }
        final Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** consumePurchase with extra params: the purchase is no longer owned. */
    @Override
    public synchronized Bundle zze(int apiVersion, String packageName, String token, Bundle extras) {
        return response(owned.remove(token) != null ? 0 : 8);
    }

    /** acknowledgePurchase. */
    @Override
    public synchronized Bundle zzd(int apiVersion, String packageName, String token, Bundle extras) {
        if (!owned.containsKey(token)) {
            return response(8);
        }
        try {
            owned.get(token).put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response(0);
    }

    /** getBuyIntent with extra params: opens the store's purchase screen for that product. */
    @Override
    public synchronized Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        if (ownedProducts().contains(sku)) {
            return response(7);
        }
        launch = new Bundle(extras);
        launch.putString("sku", sku);
        final Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, orders,
                new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    // the calls below are the library's older or other paths: this store answers the ones above

    @Override
    public int zza(int apiVersion, String packageName, String token) throws RemoteException {
        throw unused();
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException {
        throw unused();
    }

    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
        throw unused();
    }

    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuation, Bundle extras) throws RemoteException {
        throw unused();
    }

    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuation) throws RemoteException {
        throw unused();
    }

    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzm(int apiVersion, String packageName, Bundle extras, zzy callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzn(int apiVersion, String packageName, Bundle extras, zzaa callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzo(int apiVersion, String packageName, Bundle extras, zzac callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzp(int apiVersion, String packageName, Bundle extras, zzae callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzq(int apiVersion, String packageName, Bundle extras, zzag callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzr(int apiVersion, String packageName, Bundle extras, zzai callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzs(int apiVersion, String packageName, Bundle extras, zzak callback) throws RemoteException {
        throw unused();
    }

    @Override
    public void zzt(int apiVersion, String packageName, Bundle extras, zzap callback) throws RemoteException {
        throw unused();
    }

    private static RemoteException unused() {
        return new RemoteException("not answered by the stand-in store");
    }
}
