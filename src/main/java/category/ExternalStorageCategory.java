package category;

import files.fileexplorer.filemanager.R;

/** Storage analysis card: an SD card, its two largest entries. */
public class ExternalStorageCategory extends StorageCategory {
    @Override
    public CategoryType getType() {
        return CategoryType.ALL_FILE_SD;
    }

    @Override
    public int getIconRes() {
        return R.drawable.clean_junk;
    }

    @Override
    public int getTitle() {
        return R.string.s1;
    }

    @Override
    public int getEmptyText() {
        return R.string.analyze_empty_folder;
    }
}
