/*
 * An HTTP answer already fully read into a string, so it needs no closing.
 */
package games.my.mrgs.internal.api;

public final class HttpResponse {
    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /**
     * 0 when the device had no network.
     */
    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    public boolean isSuccessful() {
        // Only 2xx counts: 204 gives true, while 304 and the no-network 0 give false.
        return code >= 200 && code < 300;
    }
}
