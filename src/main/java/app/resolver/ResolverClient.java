/*
 * Sends a payload to the resolve server's payoffCpm endpoint with Basic authorization and turns
 * the reply into an ApiResponse. The constructor derives the credential, the api/v2/ base URI and
 * the secure flag once from the session view, and requestContent reuses them for every call.
 */
package app.resolver;

import android.net.Uri;
import android.util.Base64;

import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;

import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ResolverClient {

    private final HttpClient httpClient;
    private final String authHeader;
    private final Uri baseUri;
    private final boolean secure;

    public ResolverClient(SdkSessionView sdkSessionView) {
        this(new HttpClient(), sdkSessionView);
    }

    public ResolverClient(HttpClient httpClient, SdkSessionView sdkSessionView) {
        this.httpClient = httpClient;

        // The Basic credential is built from licenseKey:featureKey as UTF-8 bytes. NO_WRAP keeps
        // the Base64 text on one line, so the header holds no line break. For example, keys "abc"
        // and "xyz" give "YWJjOnh5eg==".
        authHeader = Base64.encodeToString(
                (sdkSessionView.getLicenseKey() + ":" + sdkSessionView.getFeatureKey()
                ).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        baseUri = Uri.parse(sdkSessionView.getLicenseToken()).buildUpon()
                .appendEncodedPath("api/v2/").build();

        // Only a lowercase "https" scheme counts as secure, and the dispatcher sends nothing
        // otherwise.
        secure = baseUri.getScheme() != null && baseUri.getScheme().equals("https");
    }

    public ApiResponse requestContent(Payload payload, JSONObject requestJson)
            throws IOException, ResolvedContentException {
        String httpDate = ResolverUtils.getHttpDate();
        Uri requestUri = baseUri.buildUpon()
                .appendEncodedPath("payoffCpm")
                .appendEncodedPath(ResolverUtils.encodePayload(payload.getPayloadString()))
                .appendQueryParameter("clientdata", "3.7.1")
                .build();

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .setUrl(requestUri)
                .setBody(requestJson.toString(), HttpRequest.ContentType.JSON)
                .addHeader("Date", httpDate)
                .addHeader("Authorization", "Basic " + authHeader)
                .addHeader("Cache-Control", "no-transform")
                .build();


        Object body = null;
        HttpResponse response = httpClient.execute(request);
        // Success bodies are wrapped in ResolvedContent, whose constructor may raise
        // ResolvedContentException. Failure bodies stay raw so that toResolveError can read the
        // server's text.
        if (response.isSuccess()) {
            // Only use the payload result if it is successful.
            body = new ResolvedContent(payload, response.getContent());
        } else {
            body = response.getContent();
        }

        return new ApiResponse(body, response.getStatusCode() );
    }

    public boolean isSecure() {
        return secure;
    }
}
