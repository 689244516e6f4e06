/*
 * Callbacks that the interval-selection action mode uses to notify and query its owner.
 */
package app.media2;

public interface IntervalListener {
    void onCancelClicked();
    void onIntervalSelected();
    void onActionModeCreated();
    void onActionModeDestroyed();
    boolean isIntervalSelectable();

}
