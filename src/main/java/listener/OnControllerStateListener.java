package listener;

/**
 * Told when the video controller becomes active (playing) or inactive.
 */
public interface OnControllerStateListener {
    void onStateChanged(boolean active);
}
