/*
 * Helpers for the web login, all static and sharing no state. One reads a number from a Bundle
 * that may hold it as a number or as text. One checks whether any installed service answers the
 * Custom Tabs action. One URL-encodes in UTF-8. One turns a redirect URL's query and fragment
 * parameters into a Bundle, folding repeated or bracketed keys into string lists.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class Utility {
    /**
     * The intent action that browsers offering Custom Tabs register a service for;
     * isCustomTabSupported asks the package manager who handles it.
     */
    private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    private Utility() {
    }

    /**
     * A number from the bundle, whether it came as a number or as text; 0 when absent.
     */
    public static long getBundleLong(Bundle bundle, String key) {
        final Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Text is parsed as a whole long, so "42" gives 42, while "4.2" or "abc" throws
            // NumberFormatException and falls to 0.
            return value != null ? Long.parseLong(value.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether a browser on the device can show Custom Tabs.
     */
    public static boolean isCustomTabSupported(Activity activity) {
        return !activity.getPackageManager().queryIntentServices(new Intent(CUSTOM_TABS_SERVICE), 0).isEmpty();
    }

    public static String encodeUrl(String value) {
        // Form encoding, so a space becomes "+" rather than "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The query and fragment parameters of a redirect; a repeated key, or one written "key[]",
     * becomes a string list.
     */
    public static Bundle parseResponseUri(String url) {
        final Bundle result = new Bundle();
        final Uri uri = Uri.parse(url);
        // The query is read before the fragment, so a key present in both becomes a list with the
        // query's value first.
        for (String part : new String[] {uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                final int eq = pair.indexOf('=');
                // A pair with no '=' is kept as a key with an empty value, so "flag" gives
                // flag="".
                String key = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
                final String value = eq < 0 ? "" : Uri.decode(pair.substring(eq + 1));
                // Both "ids[]" and "ids[0]" mark a list, and the next line strips the brackets, so
                // "ids[0]=a&ids[1]=b" gives ids=[a, b].
                final boolean isList = key.endsWith("[]") || key.matches(".*\\[\\d+]$");
                key = key.replaceAll("\\[\\d*]$", "");
                // On a key that holds a single string this yields null, so the second "a" of
                // "a=1&a=2" goes to the branch below and makes a=[1, 2].
                ArrayList<String> list = result.getStringArrayList(key);
                if (list != null) {
                    list.add(value);
                } else if (isList || result.containsKey(key)) {
                    list = new ArrayList<>();
                    if (result.containsKey(key)) {
                        // The earlier single value is moved into the new list ahead of the current
                        // one, keeping arrival order.
                        list.add(result.getString(key));
                    }
                    list.add(value);
                    result.putStringArrayList(key, list);
                } else {
                    result.putString(key, value);
                }
            }
        }
        return result;
    }
}
