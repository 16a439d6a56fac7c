package games.my.mrgs.utils;

import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.HostProvider;

/**
 * Null-safe string checks.
 */
public final class MRGSStringUtils {
    private MRGSStringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * Points the links to the SDK's default host (and its API host) at the given host.
     */
    public static String replaceDefaultUrls(String content, String host) {
        final String defaultHost = HostProvider.Companion.getDEFAULT_MAIN_HOST();
        final ApiUtils api = ApiUtils.INSTANCE;
        return content
                .replace("//" + api.toApiHost(defaultHost), "//" + api.toApiHost(host))
                .replace("//" + defaultHost, "//" + host);
    }
}
