/*
 * Converts JSON text to MRGSMap and MRGSList trees and back. Objects become maps, arrays become
 * lists, JSON null becomes Java null, and other values pass unchanged. Parsing never throws; it
 * gives null for empty or invalid text.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to MRGSMap / MRGSList and back.
 */
public final class MRGSJson {
    private MRGSJson() {
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        // Null or empty text gives null, and so does an array at the top level, which JSONObject
        // rejects.
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        final MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    /**
     * Recursive: {"a":[1,null]} becomes a map whose a holds a list of 1 and null.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Any Map or List, not just MRGSMap and MRGSList, is written as JSON.
     */
    private static Object toJson(Object value) {
        if (value instanceof Map) {
            final JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become text through String.valueOf, so a null key is written as "null".
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException ignored) {
                    // a non-finite number is left out
                }
            }
            return json;
        }
        if (value instanceof List) {
            final JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Null becomes JSONObject.NULL so its key is kept in the output rather than dropped.
        return value == null ? JSONObject.NULL : value;
    }
}
