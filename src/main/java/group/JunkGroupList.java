/*
 * Maps between flat row positions and group or child indices by walking the groups and counting
 * each one's visible rows, so each lookup takes time linear in the number of groups. Results
 * follow the groups' current expanded state and change as soon as a group expands or collapses.
 * getPosition hands out pooled GroupPosition objects.
 */
package group;

import java.util.ArrayList;
import java.util.List;

import app.model.apps.JunkGroup;

/**
 * The flat rows of an expandable list of junk groups: each group's header, followed by its
 * children while the group is expanded.
 */
public final class JunkGroupList<G extends JunkGroup> {
    public final List<G> mGroups;

    public JunkGroupList(List<G> groups) {
        // Any other list type is copied, so later changes to it aren't seen here; an ArrayList is
        // kept as given.
        this.mGroups = groups instanceof ArrayList ? groups : new ArrayList<>(groups);
    }

    public List<G> getGroups() {
        return mGroups;
    }

    public G getGroup(int groupIndex) {
        return mGroups.get(groupIndex);
    }

    public int indexOf(G group) {
        int groupIndex = mGroups.indexOf(group);
        return groupIndex < 0 ? -1 : getFlatPosition(groupIndex);
    }

    private int visibleRows(G group) {
        return 1 + (group.isExpanded() ? group.getChildCount() : 0);
    }

    public int getFlatPosition(int groupIndex) {
        int flat = 0;
        for (int i = 0; i < groupIndex; i++) {
            flat += visibleRows(mGroups.get(i));
        }
        return flat;
    }

    public int size() {
        int count = 0;
        for (G group : mGroups) {
            count += visibleRows(group);
        }
        return count;
    }

    public GroupPosition getPosition(int flatPos) {
        int start = 0;
        for (int i = 0; i < mGroups.size(); i++) {
            int rows = visibleRows(mGroups.get(i));
            if (flatPos < start + rows) {
                // E.g. with A expanded with two children and B collapsed, rows are A 0, its
                // children 1 and 2, and B 3; flatPos 2 gives CHILD, group 0, child 1.
                int offset = flatPos - start;
                return offset == 0 ? GroupPosition.obtain(GroupPosition.GROUP, i, -1)
                        : GroupPosition.obtain(GroupPosition.CHILD, i, offset - 1);
            }
            start += rows;
        }
        // Reached when flatPos is at least size(), which start then equals.
        throw new IndexOutOfBoundsException("flat position " + flatPos + " of " + start);
    }

    public GroupPosition getGroupPosition(int flatPos) {
        return getPosition(flatPos);
    }

    /** Lets each group drop a stale expanded flag (a group with no rows left is collapsed). */
    public void rebuild() {
        for (G group : mGroups) {
            group.refresh();
        }
    }
}
