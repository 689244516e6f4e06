/*
 * Unchecked exception for authentication failures that carries an optional error code and
 * description beside the message; only the three-argument constructor sets them, and the others
 * leave both blank.
 */
package auth;

public class AuthException extends RuntimeException {


    private final String errorCode;
    private final String errorDescription;

    public AuthException(String errorCode, String errorMessage, String errorDescription) {
        super(errorMessage);

        // A null code is rejected with AssertionError, but a null description is stored as given.
        if (errorCode == null)
            throw new AssertionError();

        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public AuthException(String errorMessage) {
        super(errorMessage);
        this.errorCode = "";
        this.errorDescription = "";
    }

    public AuthException(String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
        this.errorCode = "";
        this.errorDescription = "";
    }

}
