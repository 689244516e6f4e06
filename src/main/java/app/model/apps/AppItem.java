/*
 * A checkable plain entry held in a junk group, with icon, description and size set from outside;
 * its description doubles as the entry's text and path.
 */
package app.model.apps;

import android.graphics.drawable.Drawable;

import app.model.tree.Parent;

public class AppItem implements AppInfo {
    private boolean checked;
    private JunkGroup parent;
    private Drawable icon;
    private String description;
    private long size;
    public final String name;

    public AppItem(String name) {
        this.name = name;
    }

    public String getText() {
        return description;
    }

    /** The file or folder of the entry, which its description shows. */
    public String getPath() {
        // Same value as getText and getDescription, so setDescription changes all three.
        return description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getCheckedState() {
        return checked ? 1 : 0;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setCheckedState(int state) {
        // Only state 1 counts as checked; 0, 2 and any other value read back as 0.
        checked = state == 1;
    }

    @Override
    public String getPackageName() {
        // An empty string rather than null, so the inherited pkgName is empty for these entries.
        return "";
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public void setParent(Parent parent) {
       // Throws ClassCastException unless the parent is a JunkGroup.
       this.parent = (JunkGroup) parent;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String name() {
        return name;
    }
}
