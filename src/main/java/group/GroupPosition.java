package group;

/**
 * Where a flat row of an expandable list sits: type 1 is a group header (childIndex -1), type 2 a
 * child row. Instances are pooled: recycle() hands one back after use.
 */
public final class GroupPosition {
    public static final int GROUP = 1;
    public static final int CHILD = 2;

    private static final GroupPosition[] POOL = new GroupPosition[5];
    private static int pooled;

    public int type;
    public int groupIndex;
    public int childIndex;

    private GroupPosition() {
    }

    static GroupPosition obtain(int type, int groupIndex, int childIndex) {
        GroupPosition position;
        synchronized (POOL) {
            position = pooled > 0 ? POOL[--pooled] : new GroupPosition();
        }
        position.type = type;
        position.groupIndex = groupIndex;
        position.childIndex = childIndex;
        return position;
    }

    public void recycle() {
        synchronized (POOL) {
            if (pooled < POOL.length) {
                POOL[pooled++] = this;
            }
        }
    }

    public int getType() {
        return type;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getChildIndex() {
        return childIndex;
    }
}
