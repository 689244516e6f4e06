/*
 * Supplies the duplicate card's fixed type, icon and texts; the button keeps StorageCategory's
 * default text and is hidden when the row list is empty.
 */
package category;

import files.fileexplorer.filemanager.R;

/** Storage analysis card: the first group of duplicate files. */
public class DuplicateFileCategory extends StorageCategory {
    @Override
    public CategoryType getType() {
        return CategoryType.DUPLICATE_FILE;
    }

    @Override
    public int getIconRes() {
        return R.drawable.clean_duplicate;
    }

    @Override
    public int getTitle() {
        return R.string.fx;
    }

    @Override
    public int getEmptyText() {
        return R.string.nh;
    }
}
