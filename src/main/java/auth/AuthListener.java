package auth;

/** Hears the answer of a token request. */
public interface AuthListener {
    void onSuccess(AuthResult result);

    void onError(AuthException error);
}
