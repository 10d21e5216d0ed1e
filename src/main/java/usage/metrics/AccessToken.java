/*
 * Holds an OAuth access token and its type; instances come only from parse, which reads them from
 * the token endpoint's JSON reply.
 */
package usage.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth access token as the token endpoint returns it.
 */
public class AccessToken {
    private final String accessToken;
    private final String tokenType;

    private AccessToken(String accessToken, String tokenType) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
    }

    /**
     * Throws JSONException if the text is not a JSON object or lacks access_token or token_type.
     */
    public static AccessToken parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new AccessToken(object.getString("access_token"), object.getString("token_type"));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
