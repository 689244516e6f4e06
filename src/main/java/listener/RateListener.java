package listener;

/**
 * What the user did in the rating dialog. The dialog reports a five-star review as onLike and its
 * events through track; those are the same as onRateUs and onLogEvent.
 */
public interface RateListener {
    void onManualFeedback();

    void onRatingSelected(int rating);

    void onRateUs();

    void onError(Throwable throwable);

    void onCancel(int which);

    void onSendFeedback();

    void onLogEvent(String category, String action, String label);

    default void onLike() {
        onRateUs();
    }

    default void track(String category, String action, String label) {
        onLogEvent(category, action, label);
    }

    /** The dialog closed, whatever closed it. */
    default void onDismiss(int which) {
    }
}
