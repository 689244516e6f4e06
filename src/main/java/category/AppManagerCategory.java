/*
 * Supplies the app card's fixed type, icon and string resources; the button text and its hiding on
 * an empty list stay StorageCategory's defaults.
 */
package category;

import files.fileexplorer.filemanager.R;

/** Storage analysis card: the largest installed apps. */
public class AppManagerCategory extends StorageCategory {
    @Override
    public CategoryType getType() {
        return CategoryType.APP_MANAGER;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_thumb_apk;
    }

    @Override
    public int getTitle() {
        return R.string.by;
    }

    /**
     * Shown instead of rows once the sub item list is empty, not while it is still null.
     */
    @Override
    public int getEmptyText() {
        return R.string.analyze_empty_apps;
    }
}
