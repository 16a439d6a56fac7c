/*
 * Turns social-network events into tracker events. The network name goes into customString1, and
 * any extra values go into a customParams map whose values are all strings.
 */
package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.tracker.MRGSTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's social networks, as the backend hears of them: logins, profile, friends, invites.
 */
public final class MRGSSocial {
    private MRGSSocial() {
    }

    public static void onLogin(String network) {
        track("social_login", network, null);
    }

    public static void setUserInfo(Bundle userInfo) {
        // The bundle's social_id takes the network slot, and the whole bundle is sent as custom
        // parameters too.
        track("social_user_info", userInfo.getString("social_id"), userInfo);
    }

    public static void setFriends(String network, int count, Bundle friends) {
        // Copies the friends bundle, so adding count leaves the caller's bundle unchanged.
        final Bundle info = new Bundle(friends);
        info.putInt("count", count);
        track("social_friends", network, info);
    }

    public static void onInvite(String network, int count) {
        final Bundle info = new Bundle();
        info.putInt("count", count);
        track("social_invite", network, info);
    }

    private static void track(String event, String network, Bundle info) {
        final Map<String, Object> params = new HashMap<>();
        params.put("customString1", network);
        if (info != null) {
            final Map<String, Object> values = new HashMap<>();
            for (String key : info.keySet()) {
                // Every value becomes a string: a count of 3 becomes "3", and a null value becomes
                // "null".
                values.put(key, String.valueOf(info.get(key)));
            }
            params.put("customParams", values);
        }
        MRGSTracker.trackEvent(event, params);
    }
}
