package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Google Play would answer, built from the store's own JSON.
 */
public final class StoreAnswers {
    private StoreAnswers() {
    }

    public static ProductDetails inAppProduct(String productId, long priceMicros, String currency, String formattedPrice) throws JSONException {
        return new ProductDetails(new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", productId + " (Space Justice)").put("name", productId).put("description", "A " + productId)
                .put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", priceMicros)
                        .put("priceCurrencyCode", currency).put("formattedPrice", formattedPrice)).toString());
    }

    /** purchaseState in the store's JSON: 0 purchased, 4 pending. */
    public static Purchase purchase(String productId, String token, int purchaseState, boolean acknowledged) throws JSONException {
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.my.space.justice")
                .put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseState", purchaseState)
                .put("purchaseToken", token).put("quantity", 1).put("acknowledged", acknowledged).toString(), "sig-" + token);
    }

    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }
}
