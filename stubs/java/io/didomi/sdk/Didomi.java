// Stand-in for the Didomi consent SDK (not served here). Without an api key it can't initialise
// and tells its listeners so. It reads the purposes and vendors to ask
// about from the app's asset "didomi_config.json", keeps the user's choice in its own preferences,
// shows a plain notice (agree / disagree) and a plain preferences list, and tells its listeners.
// Consent is required when the configuration has purposes to ask about.
package io.didomi.sdk;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Didomi {
    private static Didomi instance;
    private static final String PREFS = "didomi_stand_in";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> waiting = new CopyOnWriteArrayList<>();
    private volatile boolean ready;
    private SharedPreferences prefs;
    private List<String> purposes = new ArrayList<>();
    private List<String> vendors = new ArrayList<>();

    private Didomi() {
    }

    public static synchronized Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    public void initialize(Application application, DidomiInitializeParameters parameters) {
        main.post(() -> {
            try (InputStream in = application.getAssets().open("didomi_config.json")) {
                if (parameters.apiKey == null || parameters.apiKey.isEmpty()) {
                    throw new IllegalArgumentException("no apiKey");
                }
                final JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                purposes = strings(config.optJSONArray("purposes"));
                vendors = strings(config.optJSONArray("vendors"));
            } catch (Exception e) {
                for (DidomiEventListener listener : listeners) {
                    if (listener instanceof EventListener) {
                        ((EventListener) listener).error(new ErrorEvent("Can't initialize: " + e));
                    }
                }
                return;
            }
            prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            ready = true;
            for (DidomiEventListener listener : listeners) {
                if (listener instanceof EventListener) {
                    ((EventListener) listener).ready(new ReadyEvent());
                }
            }
            for (DidomiCallable callable : waiting) {
                waiting.remove(callable);
                run(callable);
            }
        });
    }

    public void onReady(DidomiCallable callable) {
        if (ready) {
            run(callable);
        } else {
            waiting.add(callable);
        }
    }

    public void addEventListener(DidomiEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(DidomiEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isConsentRequired() {
        requireReady();
        return !purposes.isEmpty();
    }

    public boolean shouldUserStatusBeCollected() {
        // Only the stored flag counts here; Didomi also asks again when the configuration gains
        // purposes or vendors the user has not yet chosen on.
        return isConsentRequired() && !prefs.getBoolean("collected", false);
    }

    public UserStatus getUserStatus() {
        requireReady();
        return new UserStatus(ids(purposes, "purposes"), ids(vendors, "vendors"));
    }

    /** Shows the notice when the user's choice is still to be collected. */
    public void setupUI(FragmentActivity activity) {
        // Throws through requireReady when called before the SDK is ready, whereas Didomi's
        // setupUI can be called right after initialize and shows the notice once the SDK is ready.
        if (!shouldUserStatusBeCollected()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("We and our " + vendors.size() + " partners use your data for: " + String.join(", ", purposes))
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> choose(new HashSet<>(purposes), new HashSet<>(vendors)))
                .setNegativeButton("Disagree", (dialog, which) -> choose(new HashSet<>(), new HashSet<>()))
                .show();
    }

    /** Lists the purposes ("purposes" or null) or the vendors ("vendors") to switch each on or off. */
    public void showPreferences(FragmentActivity activity, String view) {
        final boolean ofVendors = "vendors".equals(view);
        final List<String> items = ofVendors ? vendors : purposes;
        final Set<String> enabled = new HashSet<>(ofVendors ? getUserStatus().getVendors().getGlobal().getEnabled()
                : getUserStatus().getPurposes().getGlobal().getEnabled());
        final boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            checked[i] = enabled.contains(items.get(i));
        }
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(items.toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Save", (dialog, which) -> {
                    final Set<String> chosen = new HashSet<>();
                    for (int i = 0; i < items.size(); i++) {
                        if (checked[i]) {
                            chosen.add(items.get(i));
                        }
                    }
                    final UserStatus status = getUserStatus();
                    choose(ofVendors ? new HashSet<>(status.getPurposes().getGlobal().getEnabled()) : chosen,
                            ofVendors ? chosen : new HashSet<>(status.getVendors().getGlobal().getEnabled()));
                })
                .show();
    }

    public void reset() {
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    private void choose(Set<String> enabledPurposes, Set<String> enabledVendors) {
        prefs.edit().putBoolean("collected", true)
                .putStringSet("purposes", enabledPurposes)
                .putStringSet("vendors", enabledVendors)
                .apply();
        for (DidomiEventListener listener : listeners) {
            if (listener instanceof EventListener) {
                ((EventListener) listener).consentChanged(new ConsentChangedEvent());
            }
        }
    }

    private UserStatus.Ids ids(List<String> all, String key) {
        final Set<String> enabled = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        final Set<String> disabled = new HashSet<>();
        if (prefs.getBoolean("collected", false)) {
            disabled.addAll(all);
            disabled.removeAll(enabled);
        }
        return new UserStatus.Ids(enabled, disabled);
    }

    private void requireReady() {
        if (!ready) {
            // Didomi itself throws DidomiNotReadyException here, not IllegalStateException.
            throw new IllegalStateException("Didomi is not ready");
        }
    }

    private static void run(DidomiCallable callable) {
        try {
            callable.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> strings(JSONArray array) throws Exception {
        final List<String> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }
}
