/*
 * Checks that throw at once with the caller's message and otherwise return the value, so they fit
 * in an assignment.
 */
package games.my.mrgs.internal.utils;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static String checkStringNotEmpty(String value, String message) {
        // A blank string such as a single space passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
