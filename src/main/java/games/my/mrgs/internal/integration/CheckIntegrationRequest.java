/*
 * Interceptors fill postParams, which MRGSIntegrationCheck turns into the JSON body of the
 * request.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The check-integration request; modules add what they use.
 */
public final class CheckIntegrationRequest {
    final MRGSMap postParams = new MRGSMap();

    public void addPostParam(String key, Object value) {
        postParams.put(key, value);
    }
}
