/*
 * The value written as a request's Content-Type; with a private constructor, APPLICATION_JSON is
 * the only instance.
 */
package games.my.mrgs.internal.api;

public final class MediaType {
    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");

    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
