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
}
