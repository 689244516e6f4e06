/*
 * Supplies the internal storage card's fixed type, icon and texts; the button keeps
 * StorageCategory's defaults.
 */
package category;

import files.fileexplorer.filemanager.R;

/** Storage analysis card: the internal storage, its two largest entries. */
public class InternalStorageCategory extends StorageCategory {
    @Override
    public CategoryType getType() {
        return CategoryType.ALL_FILE_INTERNAL;
    }

    @Override
    public int getIconRes() {
        // The same icon as the SD card and large file cards.
        return R.drawable.clean_junk;
    }

    @Override
    public int getTitle() {
        return R.string.jc;
    }

    @Override
    public int getEmptyText() {
        return R.string.analyze_empty_folder;
    }
}
