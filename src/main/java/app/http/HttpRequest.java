/*
 * Describes an HTTP request, built through HttpRequestBuilder and read by HttpClient. The builder
 * starts as a GET, switches to POST when a body is set, and refuses to build without a URL.
 */
package app.http;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    private final Uri url;
    private final String method;
    private final Map<String, String> headers;
    private final ByteBuffer body;
    private final ContentType contentType;

    /**
     * @param url         The url of the request
     * @param method      The HTTP method (GET, POST, PATCH, etc)
     * @param headers     The HTTP headers
     * @param body        The body of the post
     * @param contentType What type of content is being passed in with the HTTP body.
     *                    If null, no Content-Type header is set.
     */
    HttpRequest(Uri url, String method, Map<String, String> headers, ByteBuffer body, ContentType contentType) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.contentType = contentType;
    }

    public ByteBuffer getBody() {
        return body;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Converts the Uri to the string HttpClient passes to the URL constructor.
     */
    public String getUrl() {
        return url.toString();
    }

    @Override
    public String toString() {
        // Body and content type are left out of the text.
        return "HttpRequest{" +
                "url=" + url +
                ", method='" + method + '\'' +
                ", headers=" + headers +
                '}';
    }

    public static class HttpRequestBuilder {
        private ContentType contentType;
        private ByteBuffer body;
        private Uri url;
        private String method = "GET";
        /**
         * Keeps header insertion order; build passes this same map instance, so headers added to
         * the builder after build() also appear in the built request.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public HttpRequestBuilder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder setBody(String body, ContentType contentType) {
            // Setting a body always makes the request a POST; the builder has no other way to
            // change the method.
            this.method = "POST";
            // Encodes the string as UTF-8 into a buffer whose limit marks the end of the bytes,
            // which HttpClient uses as the content length.
            this.body = StandardCharsets.UTF_8.encode(body);
            this.contentType = contentType;
            return this;
        }

        public HttpRequestBuilder addHeader(String key, String value) {
            // Adding an existing key replaces its value.
            this.headers.put(key, value);
            return this;
        }

        public HttpRequest build() {
            if (url == null) {
                throw new IllegalArgumentException("URL cannot be null");
            }
            return new HttpRequest(url, method, headers, body, contentType);
        }
    }

    /**
     * Each label is sent unchanged as the Content-Type header value.
     */
    public enum ContentType {
        URL_ENCODED("application/x-www-form-urlencoded"),
        JSON("application/json; charset=utf-8"),
        TEXT_PLAIN("text/plain");

        String label;

        ContentType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

}
