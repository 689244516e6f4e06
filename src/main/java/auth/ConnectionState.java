package auth;

/** Where a OneDrive sign-in stands. */
public enum ConnectionState {
    CONNECTED,
    NOT_CONNECTED,
    UNKNOWN
}
