package category;

import files.fileexplorer.filemanager.R;

/** Storage analysis card: the apps with the largest caches (API 30+); its button asks the system to clear app caches. */
public class CacheFileCategory extends StorageCategory {
    @Override
    public CategoryType getType() {
        return CategoryType.CACHE_FILE;
    }

    @Override
    public int getIconRes() {
        return R.drawable.clean_cache;
    }

    @Override
    public int getTitle() {
        return R.string.cs;
    }

    @Override
    public int getEmptyText() {
        return R.string.cq;
    }

    @Override
    public int getButtonText() {
        return R.string.df;
    }

    @Override
    public boolean isButtonShownWhenEmpty() {
        return true;
    }
}
