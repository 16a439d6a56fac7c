/*
 * HashMap with helpers for JSON-like data: lookups with a fallback, addObject for building request
 * bodies in a chain, and a walk through nested maps along a key path.
 */
package games.my.mrgs;

import java.util.HashMap;

/**
 * A map of JSON-like values; nested objects are MRGSMaps too.
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    public Object get(Object key, Object defaultValue) {
        final Object value = get(key);
        // A key stored with a null value also gives the default, just like a missing key.
        return value != null ? value : defaultValue;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * Walks nested maps along the keys; null when a step is missing or not a map.
     */
    public Object getFromPath(Object... path) {
        // With no keys the map itself is returned. For example, getFromPath("a", "b") gives 1 on
        // {a: {b: 1}} and null on {a: 2}.
        Object current = this;
        for (Object key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }
}
