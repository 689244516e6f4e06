package auth;

/** A signed-in OneDrive session: its tokens and when the access token runs out. */
public class AuthResponse {
    private String accessToken;
    private String refreshToken;
    private String scope;
    private long expiresAt;

    public void update(AuthResult result) {
        accessToken = result.getAccessToken();
        if (result.getRefreshToken() != null) {
            refreshToken = result.getRefreshToken();
        }
        scope = result.getScope();
        expiresAt = System.currentTimeMillis() + result.getExpiresIn() * 1000L;
    }

    void restore(String accessToken, String refreshToken, String scope, long expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.scope = scope;
        this.expiresAt = expiresAt;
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

    public long getExpiresAt() {
        return expiresAt;
    }

    /** The access token is gone or lasts less than another minute. */
    public boolean isExpired() {
        return System.currentTimeMillis() + 60000L >= expiresAt;
    }

    /** Signed in: there is a token that can be renewed. */
    public boolean isValid() {
        return refreshToken != null || (accessToken != null && !isExpired());
    }
}
