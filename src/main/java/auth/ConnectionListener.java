package auth;

/** Hears how a login or logout of GraphClient ended. */
public interface ConnectionListener {
    void onEvent(ConnectionState state, AuthResponse response, Object extraData);

    void onError(AuthException error, Object extraData);
}
