// Stand-in for the ONE store's in-app SDK (not served here): one purchase, as the store's JSON.
package com.gaa.sdk.iap;

public final class PurchaseData {
    private final String originalJson;

    public PurchaseData(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
