/*
 * Keeps a de-duplicated list of shown campaign ids as a JSON array string in shared preferences,
 * read fresh on each call. Both public methods are synchronized on the single instance, so a
 * save's read, append and write cannot interleave with another caller in this process.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaigns the player has been shown, kept across restarts; campaign checks send them along.
 */
public final class AdvertHistoryManager {
    private static final AdvertHistoryManager INSTANCE = new AdvertHistoryManager();
    private static final String KEY = "shown_campaigns";

    private AdvertHistoryManager() {
    }

    public static AdvertHistoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the preferences again on every call with the app context, and no handle is cached.
     */
    private SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(MRGService.getAppContext(), "games.my.mrgs.advertising.history");
    }

    public synchronized List<String> getShownCampaigns() {
        final List<String> shown = new ArrayList<>();
        try {
            // A missing key reads as an empty array. Stored text that does not parse as an array
            // is caught below and yields an empty list.
            final JSONArray stored = new JSONArray(preferences().getString(KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                shown.add(stored.getString(i));
            }
        } catch (JSONException e) {
            // nothing readable is kept
        }
        return shown;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        final List<String> shown = getShownCampaigns();
        // An id already in the list is not stored twice and causes no write. apply writes the new
        // array to disk in the background.
        if (!shown.contains(campaign.getId())) {
            shown.add(campaign.getId());
            preferences().edit().putString(KEY, new JSONArray(shown).toString()).apply();
        }
    }
}
