package app.expand.res;

import files.fileexplorer.filemanager.R;

/**
 * Backgrounds of child rows by their place in a group: the first, a middle, the last, or the only
 * one (rounded at the top, none, the bottom, all round).
 */
public final class ItemBackground {
    public static final int FIRST = R.drawable.junk_item_first;
    public static final int MIDDLE = R.drawable.junk_item_middle;
    public static final int LAST = R.drawable.junk_item_last;
    public static final int SINGLE = R.drawable.junk_item_single;

    private ItemBackground() {
    }
}
