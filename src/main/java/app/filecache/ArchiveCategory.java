/*
 * Archive settings for MediaScanner: LIKE patterns on _data for six archive endings,
 * FileUtil.isArchive as the path test, and .zip_cache as the cache file.
 */
package app.filecache;

import app.util.FileUtil;

public final class ArchiveCategory extends MediaScanner {
    @Override
    protected String getCacheFileName() {
        return ".zip_cache";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{
                "%.zip",
                "%.rar",
                "%.7z",
                "%.tar",
                "%.iso",
                "%.jar"
        };
    }

    @Override
    protected String getSelection() {
        // The six ? bind in order to the six patterns of getSelectionArgs, so both lists must
        // change together.
        return "_data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?";
    }

    @Override
    protected boolean acceptsPath(String str) {
        return FileUtil.isArchive(str);
    }

    @Override
    protected int getStorageId() {
        return 5;
    }
}
