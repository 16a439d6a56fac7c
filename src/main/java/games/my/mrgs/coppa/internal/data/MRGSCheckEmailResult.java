/*
 * Sorts the entries of a check reply into three lists by their status field, keeping the reply's
 * order within each list.
 */
package games.my.mrgs.coppa.internal.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of each asked e-mail: a parent confirmed it, it is still pending, or it expired.
 */
public final class MRGSCheckEmailResult {
    private final List<String> accepted = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();
    private final List<String> expired = new ArrayList<>();

    public static MRGSCheckEmailResult from(JSONArray array) {
        final MRGSCheckEmailResult result = new MRGSCheckEmailResult();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped without any error.
            if (item == null) {
                continue;
            }
            // A missing email field yields an empty string, which is still added to a list.
            final String email = item.optString("email");
            switch (item.optString("status")) {
                case "accepted":
                    result.accepted.add(email);
                    break;
                case "expired":
                    result.expired.add(email);
                    break;
                default:
                    result.pending.add(email);
            }
        }
        return result;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<String> getAcceptedEmails() {
        return accepted;
    }

    public List<String> getPendingEmails() {
        return pending;
    }

    public List<String> getExpiredEmails() {
        return expired;
    }
}
