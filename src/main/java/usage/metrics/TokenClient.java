/*
 * Requests an access token with a form-encoded client_credentials grant for the "track" scope. It
 * returns null on a non-success response, missing content, unparsable JSON or a SecurityException,
 * while an IOException from the client propagates.
 */
package usage.metrics;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;

import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;

public class TokenClient {

    private final HttpClient http;
    private final Uri tokenUri;

    public TokenClient(String tokenUrl) {
        this(new HttpClient(), tokenUrl);
    }

    public TokenClient(HttpClient http, String tokenUrl) {
        this.http = http;
        tokenUri = Uri.parse(tokenUrl);
    }

    public AccessToken requestToken(String clientId, String clientSecret) throws IOException {
        // The id and secret go through Uri.encode, so characters such as & or = cannot split the
        // form fields.
        String params = "grant_type=client_credentials" +
                "&client_id=" + Uri.encode(clientId) +
                "&client_secret=" + Uri.encode(clientSecret) +
                "&scope=track";

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .setUrl(tokenUri)
                .setBody(params, HttpRequest.ContentType.URL_ENCODED)
                .build();

        try {
            HttpResponse response = http.execute(request);
            if (response.isSuccess() && response.getContent() != null) {
                {
                    try {
                        return AccessToken.parse(response.getContent());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (SecurityException e) {
            // Ignored; no token is returned
        }
        return null;
    }
}
