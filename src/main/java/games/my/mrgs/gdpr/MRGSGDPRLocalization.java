/*
 * Wraps one entry of the localization list as raw JSON; only the language field is read here, and
 * toJson hands back the same object it was given.
 */
package games.my.mrgs.gdpr;

import org.json.JSONObject;

/**
 * The agreement's texts in one language, as the localization list gives them.
 */
public final class MRGSGDPRLocalization {
    private final JSONObject json;

    public MRGSGDPRLocalization(JSONObject json) {
        this.json = json;
    }

    public String getLanguage() {
        return json.optString("language");
    }

    public JSONObject toJson() {
        return json;
    }
}
