/*
 * Supplies the large file card's fixed type, icon and texts, with StorageCategory's default
 * button, which hides when the row list is empty.
 */
package category;

import files.fileexplorer.filemanager.R;

/** Storage analysis card: the largest files. */
public class LargeFileCategory extends StorageCategory {
    @Override
    public CategoryType getType() {
        return CategoryType.LARGE_FILE;
    }

    @Override
    public int getIconRes() {
        return R.drawable.clean_junk;
    }

    @Override
    public int getTitle() {
        return R.string.jy;
    }

    @Override
    public int getEmptyText() {
        return R.string.analyze_empty_large;
    }
}
