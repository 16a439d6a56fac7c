/*
 * onInterceptRequest runs before the request is sent; onIntegrationResult runs only after a
 * response, never when the request fails.
 */
package games.my.mrgs.internal.integration;

/**
 * A module that adds to the check-integration request and reads its answer.
 */
public interface OnIntegrationInterceptor {
    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult result);
}
