/*
 * Groups the file entries of one app under a checkable, expandable row, with package name and size
 * set from outside. Children join through addChild, which links each one back to this group. The
 * group's check state is then either forced onto all children by setAllChecked or derived from
 * them by updateCheckedState.
 */
package app.model.apps;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model.tree.Parent;

public class AppGroup implements AppInfo,Parent {
    private final ArrayList<AppChild> children = new ArrayList<>();
    public final String name;
    private long size;
    private int checkedState;
    private JunkGroup parent;
    private String packageName;
    private final PackageManager pm;

    public AppGroup(PackageManager pm, String name) {
        this.name = name;
        this.pm = pm;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getCheckedState() {
        return checkedState;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setCheckedState(int state) {
        checkedState = state;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public void setParent(Parent parent) {
        // The cast throws ClassCastException for any parent that is not a JunkGroup.
        this.parent = (JunkGroup) parent;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Drawable getIcon() {
        if (TextUtils.isEmpty(this.packageName)) return null;
        // Lookup failures, such as an unknown package, give null instead of an exception.
        try {
            return pm.getApplicationIcon(this.packageName);
        } catch (Throwable ignore) { }
        return null;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void addChild(AppChild item) {
        // Linking first lets the child resolve its package through this group once it is in the
        // list.
        item.setParent(this);
        children.add(item);
    }

    public List<AppChild> getChildren() {
        // Returns the live list, so anything added through it skips the parent link that addChild
        // sets.
        return children;
    }

    public void setAllChecked(boolean isChecked) {
        for (AppChild child: children) {
            child.setCheckedState(isChecked ? 1 : 0);
        }
        checkedState = isChecked ? 1 : 0;
    }

    // state 2 means the children are not all in the same state
    public void updateCheckedState()
    {
        // -1 marks that no child has been seen yet; with no children the group ends with state -1.
        // Trace: states 1,1 give 1; states 1,0 give 2 at the second child and return at once.
        int oldState = -1;
        for (AppChild child: children) {
            if (!child.isGroup()) {
                int state = child.getCheckedState();
                if (oldState < 0) {
                    oldState = state;
                } else if (oldState == state || oldState == 2) {
                } else{
                    checkedState = 2;
                    return;
                }
            }
        }
        checkedState = oldState;
    }
}
