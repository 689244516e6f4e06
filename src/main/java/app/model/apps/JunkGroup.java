package app.model.apps;

import java.util.ArrayList;
import java.util.List;

import app.model.tree.Parent;

/**
 * A top-level category of the junk scan (app cache, residual files, APKs...). Its children form
 * one flat list: an app's cache group is followed by that app's own entries. Sizes are summed
 * over the entries that are not groups, so nothing is counted twice.
 */
public class JunkGroup implements Parent<AppInfo> {
    private final String name;
    private final List<AppInfo> children = new ArrayList<>();
    private boolean expanded;

    public JunkGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<AppInfo> getChildren() {
        return children;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    public int getCount() {
        return children.size();
    }

    public int size() {
        return children.size();
    }

    /** Size of the checked entries that are not groups: what a clean would free. */
    public long getSize() {
        long total = 0;
        for (AppInfo child : children) {
            if (!child.isGroup() && child.getCheckedState() == 1) {
                total += child.getSize();
            }
        }
        return total;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public AppInfo getChild(int index) {
        return children.get(index);
    }

    public int indexOfChild(AppInfo child) {
        return children.indexOf(child);
    }

    /** Position of an app's cache group among the children, -1 when not here. */
    public int indexOfGroup(AppGroup group) {
        return children.indexOf(group);
    }

    public void addChild(AppInfo child) {
        child.setParent(this);
        children.add(child);
    }

    /** The entries that are not groups. */
    public List<AppInfo> getItems() {
        List<AppInfo> items = new ArrayList<>();
        for (AppInfo child : children) {
            if (!child.isGroup()) {
                items.add(child);
            }
        }
        return items;
    }

    public long getTotalSize() {
        long total = 0;
        for (AppInfo child : children) {
            if (!child.isGroup()) {
                total += child.getSize();
            }
        }
        return total;
    }

    /** Holds results the user has not opened yet (collapsed with entries). */
    public boolean isPending() {
        return !children.isEmpty() && !expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Level of the expand arrow: 1 while expanded. */
    public int getLevel() {
        return expanded ? 1 : 0;
    }

    public void setAllChecked(boolean checked) {
        for (AppInfo child : children) {
            child.setCheckedState(checked ? 1 : 0);
        }
    }

    public void clearChecked() {
        setAllChecked(false);
    }

    /** Checks one entry; an app's cache group carries its own entries with it. */
    public void setChildChecked(AppInfo child, boolean checked) {
        if (child instanceof AppGroup) {
            ((AppGroup) child).setAllChecked(checked);
        } else {
            child.setCheckedState(checked ? 1 : 0);
        }
    }

    /** Drops every entry of this package (the app went to the whitelist). */
    public void removePackage(String packageName) {
        if (packageName == null) {
            return;
        }
        List<AppInfo> removed = new ArrayList<>();
        for (AppInfo child : children) {
            if (packageName.equals(child.getPackageName())) {
                removed.add(child);
            }
        }
        children.removeAll(removed);
        refresh();
    }

    /** Collapses a group that has nothing left to show. */
    public void refresh() {
        if (children.isEmpty()) {
            expanded = false;
        }
    }
}
