package listener;

/**
 * A screen part that may consume the back key before its host does.
 */
public interface BackPressHandler {
    /** True when the back press was consumed. */
    boolean onBackPressed();

    /** The same question, as hosts ask it. */
    default boolean handleBackPress() {
        return onBackPressed();
    }
}
