/*
 * Posts one report as JSON to the "record" path under a track URL, with an Authorization header
 * built from an access token. It returns whether the HTTP response counts as success, and an
 * IOException from the client goes to the caller.
 */
package usage.metrics;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;

public class RecordUploader {

    private final HttpClient http;
    private final Uri recordUri;

    public RecordUploader(String trackUrl) {
        this(new HttpClient(), trackUrl);
    }

    public RecordUploader(HttpClient http, String trackUrl) {
        this.http = http;
        recordUri = Uri.parse(trackUrl);
    }

    /**
     * The encoded path "record" is appended to the track URL's path, so a path ending in /Track
     * becomes /Track/record, and then the query parameters are added. The Authorization value is
     * the token type and the token joined by one space.
     */
    public boolean postRecord(AccessToken accessToken, JSONObject record, String customKeyIdentifier) throws IOException {
        Uri postUri = recordUri.buildUpon()
                .appendEncodedPath("record")
                .build();

        Uri.Builder uriBuilder = postUri.buildUpon();
        appendQueryParams(uriBuilder, customKeyIdentifier);

        postUri = uriBuilder.build();

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .setUrl(postUri)
                .setBody(record.toString(), HttpRequest.ContentType.JSON)
                .addHeader("Authorization", accessToken.getTokenType() + " " + accessToken.getAccessToken())
                .addHeader("Content-Type", HttpRequest.ContentType.TEXT_PLAIN.getLabel())
                .build();

        HttpResponse response = http.execute(request);

        return response.isSuccess();
    }

    private void appendQueryParams(Uri.Builder uriBuilder, String customKeyIdentifier) {
        uriBuilder
                .appendQueryParameter("client", "DMSDK-Android")
                .appendQueryParameter("postdatetime", MetricsReporter.formatTimestamp(System.currentTimeMillis()))
                .appendQueryParameter("clientversion", "3.7.1")
                .appendQueryParameter("clientloggingtype", "mobile-sdk/" + "1.0.1")
                .appendQueryParameter("contenttype", HttpRequest.ContentType.JSON.getLabel())
                .appendQueryParameter("customkeyidentifier", customKeyIdentifier);
    }
}
