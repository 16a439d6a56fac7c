package games.my.mrgs.internal;

import games.my.mrgs.internal.api.HostProvider;

/**
 * The URLs of the SDK's backend, on the host that the HostProvider holds now.
 */
public final class MRGSHost {

    /**
     * The site host, e.g. mrgs.my.games.
     */
    public String getHost() {
        return HostProvider.getInstance().getCurrentHost();
    }

    public boolean isUsingDefaultHost() {
        // Compares the site host, not the API host, with the provider's default main host.
        return HostProvider.Companion.getDEFAULT_MAIN_HOST().equals(getHost());
    }

    public String paymentsGoogle(String appId) {
        return api("/payments/google/" + appId);
    }

    public String config(String appId) {
        return api("/config/" + appId);
    }

    public String transfer() {
        return api("/transfer");
    }

    public String checkIntegration() {
        return api("/integration/check");
    }

    /**
     * A URL of the backend's API.
     */
    public String api(String path) {
        return "https://" + HostProvider.getInstance().getCurrentApiHost() + "/api/v1" + path;
    }
}
