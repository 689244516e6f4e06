package request;

/**
 * Why an ad failed to load, as passed to the listener's failure callback.
 */
public class AdErrorMessage {
    private final String message;

    public AdErrorMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
