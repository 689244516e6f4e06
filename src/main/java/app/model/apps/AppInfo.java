package app.model.apps;

import android.graphics.drawable.Drawable;

import app.model.tree.TreeNode;

public interface AppInfo extends TreeNode
{
    String name();

    String getDescription();

    /**
     * 0 unchecked, 1 checked, and AppGroup uses 2 for mixed children.
     */
    int getCheckedState();

    long getSize();

    void setCheckedState(int state);

    String getPackageName();

    boolean isGroup();

    Drawable getIcon();

    /** The package of the entry, empty for plain files. */
    default String pkgName() {
        return getPackageName();
    }

    /** The path the clean deletes: an entry's description holds it. */
    default String filePath() {
        return getDescription();
    }

    /** A row that stands for an app's cache group is not cleaned itself: its files are. */
    default boolean isIgnored() {
        return isGroup();
    }

    default int getCheckState() {
        return getCheckedState();
    }
}
