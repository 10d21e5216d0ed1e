/*
 * Fetches the server's jwks document over HTTP and wraps the outcome in a CertReader, an
 * ApiResponse whose string body is exposed only for a plain 200. Both constructors derive the
 * api/v2/ base URI once from the server URL.
 */
package app.resolver;

import android.net.Uri;

import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;

import java.io.IOException;

public class CertFile {

    private final HttpClient httpClient;
    private final String serverUrl;
    private final Uri baseUri;

    public CertFile(String serverUrl) {
        this(new HttpClient(), serverUrl);
    }

    public CertReader fetchJwks() throws IOException {
        String httpDate = ResolverUtils.getHttpDate();
        Uri requestUri = baseUri.buildUpon().appendEncodedPath("jwks").build();
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .setUrl(requestUri)
                .addHeader("Date", httpDate)
                .addHeader("Cache-Control", "no-transform")
                .build();
        HttpResponse response = httpClient.execute(request);
        Object body = null;
        // On failure the body stays null, so the reader carries only the status code.
        if (response.isSuccess()) {
            // only return the body on success
            body = response.getContent();
        }
        return new CertReader(body, response.getStatusCode(), serverUrl);
    }

    public static class CertReader extends ApiResponse {
        public CertReader(Object body, int statusCode, String serverUrl) {
            super(body, statusCode);
        }

        public String getStringBody() {
            String result = null;
            // Requires exactly 200, not any success code, and a String body. A 204, or a body of
            // another type, yields null.
            if (statusCode == 200 && body instanceof String) {
                result = (String)body;
            }
            return result;

        }
    }

    public CertFile(HttpClient httpClient, String serverUrl) {
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        // A null serverUrl leaves baseUri null, and fetchJwks then cannot build its request URI.
        if (serverUrl != null ) {
            baseUri = Uri.parse(serverUrl).buildUpon()
                    .appendEncodedPath("api/v2/").build();
        } else {
            baseUri = null;
        }
    }

}
