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

    MRGSConfig(JSONObject json) {
        newBillingAvailable = json.optBoolean("newBilling", false);
        autoTrackingDisabled = json.optBoolean("autoTrackingDisabled", false);
        final Map<String, JSONObject> blocks = new HashMap<>();
        final JSONObject integrationsJson = json.optJSONObject("integrations");
        if (integrationsJson != null) {
            for (Iterator<String> keys = integrationsJson.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject block = integrationsJson.optJSONObject(key);
                if (block != null) {
                    blocks.put(key, block);
                }
            }
        }
        integrations = Collections.unmodifiableMap(blocks);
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
}
