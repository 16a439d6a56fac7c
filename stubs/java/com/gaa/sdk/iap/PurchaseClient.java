// Stand-in for the ONE store's in-app SDK (not served here): answers purchase queries from the
// purchases it holds per product type; a type it holds nothing of fails with code 1.
package com.gaa.sdk.iap;

import java.util.List;
import java.util.Map;

public class PurchaseClient {
    private final Map<String, List<PurchaseData>> purchases;

    public PurchaseClient(Map<String, List<PurchaseData>> purchases) {
        this.purchases = purchases;
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener listener) {
        final List<PurchaseData> held = purchases.get(productType);
        // Answers synchronously, before returning; the ONE store client answers asynchronously.
        listener.onPurchasesResponse(new IapResult(held != null ? 0 : 1), held);
    }
}
