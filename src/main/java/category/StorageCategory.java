package category;

import java.util.List;

/**
 * One card of the storage analysis page (AnalyzeFragment, shown by StorageCategoryAdapter). Its
 * sub items stay null while loading, and an empty list shows the empty text. A negative size is
 * unknown. The subclasses fix the type, the icon and the texts.
 */
public abstract class StorageCategory {
    public enum CategoryType {
        ALL_FILE, ALL_FILE_INTERNAL, ALL_FILE_SD, LARGE_FILE, DUPLICATE_FILE, APP_MANAGER, CACHE_FILE
    }

    private List<StorageSubItem> subItems;
    private long size;
    private String path;
    private boolean expandable;

    public abstract CategoryType getType();

    public abstract int getIconRes();

    /** String resource of the title. */
    public abstract int getTitle();

    /** String resource shown when there are no sub items. */
    public abstract int getEmptyText();

    /** String resource of the card's button. */
    public int getButtonText() {
        return files.fileexplorer.filemanager.R.string.vj;
    }

    public boolean isButtonShownWhenEmpty() {
        return false;
    }

    public String getSubtitle() {
        return null;
    }

    public List<StorageSubItem> getSubItemList() {
        return subItems;
    }

    public void setSubItems(List<StorageSubItem> subItems) {
        this.subItems = subItems;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * A row of a card: a file, folder or app with its size. Icon -1 hides the icon, 0 loads a
     * thumbnail from the path, anything else is a drawable resource. A progress above 0 shows the
     * share bar.
     */
    public static class StorageSubItem {
        private final String name;
        private String path;
        private long size;
        private int iconRes;
        private float progress;
        private CategoryType type;
        private boolean selected;
        private boolean pathVisible = true;

        public StorageSubItem(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public CategoryType getType() {
            return type;
        }

        public void setType(CategoryType type) {
            this.type = type;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isPathVisible() {
            return pathVisible;
        }

        public void setPathVisible(boolean pathVisible) {
            this.pathVisible = pathVisible;
        }
    }
}
