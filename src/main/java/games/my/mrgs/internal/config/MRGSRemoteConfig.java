/*
 * Holds the app's current backend config and tells listeners when it changes. loadCached restores
 * the JSON saved by the last update, and fetch asks the backend in the background; a good answer
 * goes through update, which saves the raw JSON, replaces latestConfig and calls each listener in
 * the order added. Failed or unreadable answers are only logged, so the cached config stays in
 * use.
 */
package games.my.mrgs.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend's config for this app: the cached one at start, then a fresh one fetched once per
 * start. Listeners hear each new config.
 */
public final class MRGSRemoteConfig {
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();
    /**
     * The SharedPreferences file that keeps the raw JSON of the last config for the next start.
     */
    private static final String PREFS = "mrgservice.remote_config";
    private static final String KEY_CONFIG = "config";

    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the fetch's background thread and read by other threads, hence volatile.
     */
    private volatile MRGSConfig latestConfig;

    private MRGSRemoteConfig() {
    }

    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Null until a config is known.
     */
    public MRGSConfig getLatestConfig() {
        return latestConfig;
    }

    public void addListener(OnUpdateConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Reads the config cached by an earlier start.
     */
    public void loadCached(Context context) {
        // The stored value is the raw JSON that update saved.
        final String cached = prefs(context).getString(KEY_CONFIG, null);
        if (cached != null) {
            try {
                // A cached value that does not parse is logged, and latestConfig keeps whatever it
                // held before.
                latestConfig = new MRGSConfig(new JSONObject(cached));
            } catch (JSONException e) {
                MRGSLog.error("MRGSRemoteConfig: bad cached config", e);
            }
        }
    }

    /**
     * Asks the backend; a failed request keeps the config there is.
     */
    public void fetch(final Context context, final String appId) {
        // The config URL comes from the service's host for this app id; a malformed one throws
        // here, on the caller's thread.
        final HttpRequest request = new HttpRequest.Builder()
                .url(MRGServiceImpl.getInstance().getHost().config(appId))
                .get()
                .build();
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("MRGSRemoteConfig: request failed: " + e);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                // Non-2xx codes, including the no-network 0, and empty bodies are logged, and the
                // config stays unchanged.
                if (!response.isSuccessful() || response.body() == null) {
                    MRGSLog.error("MRGSRemoteConfig: request failed: " + response.code() + " " + response.message());
                    return;
                }
                try {
                    // Runs on the request's background thread, so listeners are called on that
                    // thread too.
                    update(context, new JSONObject(response.body()));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSRemoteConfig: bad config", e);
                }
            }
        });
    }

    void update(Context context, JSONObject json) {
        // Parsed before anything is saved, and saved before listeners run, so a listener sees a
        // config that is already stored for the next start.
        final MRGSConfig config = new MRGSConfig(json);
        // apply writes to disk in the background; latestConfig is set right after without waiting.
        prefs(context).edit().putString(KEY_CONFIG, json.toString()).apply();
        latestConfig = config;
        for (OnUpdateConfigListener listener : listeners) {
            listener.onConfigUpdated(config);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }
}
