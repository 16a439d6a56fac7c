/*
 * Turns one backend config JSON into an immutable object that MRGServiceImpl and the modules read.
 * Flags missing from the JSON default to false, the integrations object is split into one JSON
 * block per key that MRGServiceImpl passes to module init, and the two optional blocks become
 * nested configs, or null when the JSON lacks them.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One answer of the SDK's backend config: switches for the modules and the integration blocks
 * ("Facebook", "SamsungBilling", ...) that reach the modules as their server params.
 */
public final class MRGSConfig {
    private final boolean newBillingAvailable;
    private final boolean autoTrackingDisabled;
    private final Map<String, JSONObject> integrations;
    private final IronSourceConfig ironSourceConfig;
    private final AdapterConfig ironSourceAdapterConfig;

    MRGSConfig(JSONObject json) {
        // Missing flags read as false, so an empty config leaves every switch off.
        newBillingAvailable = json.optBoolean("newBilling", false);
        autoTrackingDisabled = json.optBoolean("autoTrackingDisabled", false);
        final Map<String, JSONObject> blocks = new HashMap<>();
        final JSONObject integrationsJson = json.optJSONObject("integrations");
        if (integrationsJson != null) {
            for (Iterator<String> keys = integrationsJson.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject block = integrationsJson.optJSONObject(key);
                // Only object values are kept; a key whose value is not a JSON object does not
                // appear in the map.
                if (block != null) {
                    blocks.put(key, block);
                }
            }
        }
        // Unmodifiable, since the same map reaches every module through MRGServiceImpl.
        integrations = Collections.unmodifiableMap(blocks);
        final JSONObject ironSource = json.optJSONObject("ironSource");
        ironSourceConfig = ironSource != null ? new IronSourceConfig(ironSource) : null;
        final JSONObject adapter = json.optJSONObject("ironSourceAdapter");
        // Only loadWhileShow is read from the adapter block; it defaults to false when the block
        // lacks it.
        ironSourceAdapterConfig = adapter != null ? new AdapterConfig(adapter.optBoolean("loadWhileShow", false)) : null;
    }

    /** The revenue segments of the ironSource module; null when the backend gives none. */
    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    /** The settings of the SDK's own mediation adapter; null when the backend gives none. */
    public AdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    public boolean isNewBillingAvailable() {
        return newBillingAvailable;
    }

    public boolean isAutoTrackingDisabled() {
        return autoTrackingDisabled;
    }

    public Map<String, JSONObject> getIntegrations() {
        return integrations;
    }

    public static final class AdapterConfig {
        private final boolean loadWhileShow;

        AdapterConfig(boolean loadWhileShow) {
            this.loadWhileShow = loadWhileShow;
        }

        public boolean isLoadWhileShow() {
            return loadWhileShow;
        }
    }
}
