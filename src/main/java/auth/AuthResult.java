/*
 * Holds one answer of the token endpoint and cannot be changed once built. The parse method turns
 * the JSON body into an AuthResult, or throws AuthException both for error answers and for
 * unreadable JSON.
 */
package auth;

import org.json.JSONException;
import org.json.JSONObject;

/** The token endpoint's answer: the tokens and how long the access token lasts. */
public class AuthResult {
    private final String accessToken;
    private final String refreshToken;
    private final String scope;
    private final long expiresIn;

    public AuthResult(String accessToken, String refreshToken, String scope, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.scope = scope;
        this.expiresIn = expiresIn;
    }

    /** Reads the endpoint's JSON; an "error" answer becomes an AuthException. */
    public static AuthResult parse(String json) {
        try {
            JSONObject data = new JSONObject(json);
            if (data.has("error")) {
                throw new AuthException(data.getString("error"), data.optString("error_description"),
                        data.optString("error_uri"));
            }
            // Only access_token is required. A missing refresh_token becomes null, and
            // AuthResponse.update then keeps the old one. A missing scope becomes an empty string.
            // A missing expires_in becomes 0, which makes the session count as expired at once.
            return new AuthResult(data.getString("access_token"), data.optString("refresh_token", null),
                    data.optString("scope"), data.optLong("expires_in"));
        } catch (JSONException e) {
            // A body that is not JSON, or one that lacks access_token, lands here.
            throw new AuthException("The server's answer could not be read.", e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    /** Seconds the access token lasts. */
    public long getExpiresIn() {
        return expiresIn;
    }
}
