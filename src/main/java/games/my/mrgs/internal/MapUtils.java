/*
 * Adds map entries only when there is a value, so a null value never replaces or creates an entry.
 */
package games.my.mrgs.internal;

import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * Puts the value only when it is not null.
     */
    public static void putOpt(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
