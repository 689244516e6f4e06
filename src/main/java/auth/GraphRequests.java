package auth;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Class GraphRequests.
 */
public class GraphRequests {

    /**
     * Gets the auth headers.
     *
     * @param client the client
     * @return the auth headers
     */
    public static Map<String, String> getAuthHeaders(final GraphClient client) {
        // Auth headers always include the JSON content type along with the bearer token.
        return getHeaders(client, true);
    }

    /**
     * Gets the authorization header.
     *
     * @param client          the client
     * @param includeJsonType whether to add the json content type
     * @return the authorization header
     */
    public static Map<String, String> getHeaders(final GraphClient client, boolean includeJsonType) {
        // A new map is built on every call, so callers may change it freely.
        HashMap<String, String> hashMap = new HashMap<>();
        if (includeJsonType) {
            hashMap.put("Content-Type", "application/json");
        }

        String tokenObtain = getAccessToken(client);
        // Throws AuthException from getAccessToken when there is no usable account, before the
        // header is added.
        hashMap.put("Authorization", String.format(Locale.ENGLISH, "bearer %s", tokenObtain));
        return hashMap;
    }

    /**
     * On expiry the active account is read again after updateAccount rather than reusing the
     * expired one.
     */
    private static String getAccessToken(GraphClient client) {
        if (!hasActiveAccount(client)) {
            throw new AuthException("Unable to get access token, No active account found");
        }
        if (client.getActiveAccount().isExpired()) {
            client.updateAccount(null);
        }
        return client.getActiveAccount().getAccessToken();
    }

    /**
     * Bearer headers.
     *
     * @param accessToken the access token
     */
    public static Map<String, String> bearerHeaders(String accessToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", String.format(Locale.ENGLISH, "bearer %s", accessToken));
        return headers;
    }

    /**
     * Checks for active account.
     *
     * @return true, if active account
     */
    private static boolean hasActiveAccount(GraphClient client) {
        // An account whose access token is null counts as no active account.
        return client.getActiveAccount() != null && client.getActiveAccount().getAccessToken() != null;
    }

    public static String buildUrl(String url) {
        return app.cloud.CloudHosts.graph() + "/v1.0/me"+url;
    }
}
