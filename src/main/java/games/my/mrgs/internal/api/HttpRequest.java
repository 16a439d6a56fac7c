/*
 * An immutable HTTP request (URL, method and optional body) that RestClient sends. Instances come
 * only from Builder, and newBuilder copies a request so an interceptor can change one part and
 * keep the others.
 */
package games.my.mrgs.internal.api;

import java.net.MalformedURLException;
import java.net.URL;

public final class HttpRequest {
    private final URL url;
    private final String method;
    private final Body body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
    }

    public URL getUrl() {
        return url;
    }

    public URL url() {
        return url;
    }

    public String method() {
        return method;
    }

    public Body body() {
        return body;
    }

    /**
     * Copies all three fields, so changing only the url keeps the method and body; the Body is
     * shared, which is fine as its fields are final.
     */
    public Builder newBuilder() {
        final Builder builder = new Builder();
        builder.url = url;
        builder.method = method;
        builder.body = body;
        return builder;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }

    public static final class Builder {
        private URL url;
        /**
         * A builder with no other method set sends a GET.
         */
        private String method = "GET";
        private Body body;

        public Builder() {
        }

        public Builder url(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                // A malformed URL fails here at once, on the caller's thread, rather than when the
                // request is sent.
                throw new IllegalArgumentException("Bad url: " + url, e);
            }
            return this;
        }

        public Builder get() {
            method = "GET";
            // Clears any body set by an earlier post, so a GET never carries one.
            body = null;
            return this;
        }

        public Builder post(Body body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            // A request always has a URL; only the method has a default.
            if (url == null) {
                throw new IllegalStateException("url is not set");
            }
            return new HttpRequest(this);
        }
    }

    /**
     * A body's content and media type are fixed at creation; RestClient writes the content as
     * UTF-8 and the media type as the Content-Type header.
     */
    public static final class Body {
        private final MediaType mediaType;
        private final String content;

        private Body(MediaType mediaType, String content) {
            this.mediaType = mediaType;
            this.content = content;
        }

        public static Body create(MediaType mediaType, String content) {
            return new Body(mediaType, content);
        }

        public MediaType contentType() {
            return mediaType;
        }

        public String content() {
            return content;
        }
    }
}
