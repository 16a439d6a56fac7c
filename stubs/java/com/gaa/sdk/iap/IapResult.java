// Stand-in for the ONE store's in-app SDK (not served here): a response code, 0 for success.
package com.gaa.sdk.iap;

public final class IapResult {
    private final int responseCode;

    public IapResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isFailure() {
        return responseCode != 0;
    }
}
