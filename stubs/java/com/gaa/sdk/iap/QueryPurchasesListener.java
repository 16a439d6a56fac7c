// Stand-in for the ONE store's in-app SDK (not served here): the answer to a purchases query.
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult result, List<PurchaseData> purchases);
}
