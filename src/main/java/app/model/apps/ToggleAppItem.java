/*
 * Adds an on/off flag to a plain entry, off unless the constructor says otherwise and kept apart
 * from the entry's checked state.
 */
package app.model.apps;

public final class ToggleAppItem extends AppItem {
    private String label;
    private boolean enabled = false;

    public ToggleAppItem(String name) {
        this(name, false);
    }

    public ToggleAppItem(String name, boolean enabled) {
        super(name);
        this.label = name;
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
