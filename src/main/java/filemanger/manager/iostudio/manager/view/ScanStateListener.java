package filemanger.manager.iostudio.manager.view;

/**
 * A state of the junk scan card: it puts the card's views into that state.
 */
public interface ScanStateListener {
    void applyTo(ScanStateView view);
}
