package app.res;

/**
 * Callback interface for index change events.
 */
public interface IndexListener {
    /**
     * Called when the selected index changes.
     *
     * @param index The new selected index
     */
    void onIndexChanged(int index);
}
