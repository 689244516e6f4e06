/*
 * Keeps the current play mode, saves its position in a fixed mode sequence to preferences, and
 * tells listeners when it changes. cycleMode steps through the sequence and wraps around, then
 * applyMode stores the new index and notifies every registered listener.
 */
package filemanger.manager.iostudio.manager.func.video;

import app.util.PrefStore;

import java.util.ArrayList;

public class PlayModeManager {
    private final ArrayList<PlayModeListener> listeners = new ArrayList<>();
    public enum PlayMode {LOOP_ONE, LOOP_ALL, SHUFFLE, ORDER}
    /**
     * The saved preference is an index into this array, not an enum ordinal. The array order
     * differs from the enum's, so a saved 0 means LOOP_ALL, not LOOP_ONE.
     */
    private final PlayMode[] modes = {PlayMode.LOOP_ALL, PlayMode.LOOP_ONE, PlayMode.SHUFFLE, PlayMode.ORDER};
    private final String prefKey = "loop_pref";
    private int index;
    private PlayMode mode;

    public PlayModeManager() {
        // The default 3 selects ORDER when nothing has been saved yet.
        int v = PrefStore.getInt2(prefKey, 3);
        mode = modes[v];
        index = v;
    }

    private void applyMode(PlayMode mode) {
        this.mode = mode;
        PrefStore.putInt2(prefKey, index);
        for (PlayModeListener l : listeners) {
            l.onModeChanged(mode);
        }
    }

    public void addListener(PlayModeListener l) {
        listeners.add(l);
        // A newly added listener is sent the current mode at once, so it can draw its state
        // without waiting for a change.
        if (l != null) l.onModeChanged(mode);
    }

    public PlayMode getMode() {
        return mode;
    }

    public void cycleMode() {
        index = index + 1;
        // Wraps after the last entry: index 3 (ORDER) becomes 4, which exceeds 3, so it resets to
        // 0 (LOOP_ALL).
        if (index > modes.length - 1) index = 0;
        applyMode(modes[index]);
    }

    public void removeListener(PlayModeListener l) {
        listeners.remove(l);
    }

    public interface PlayModeListener {
        void onModeChanged(PlayMode mode);
    }
}
