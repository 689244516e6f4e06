package app.res;

/**
 * Callback interface for action events.
 */
public interface ActionListener {
    /**
     * Called when an action is triggered
     */
    void onAction();
}
