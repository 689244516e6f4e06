/*
 * Supplies MediaScanner with the APK settings: one LIKE pattern on the _data column picks paths
 * ending in .apk, FileUtil.isApk is the path test, and results are cached in .apk_cache.
 */
package app.filecache;

import app.util.FileUtil;

public final class ApkCategory extends MediaScanner {
    @Override
    protected String getCacheFileName() {
        return ".apk_cache";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{"%.apk"};
    }

    @Override
    protected String getSelection() {
        return "_data like ?";
    }

    @Override
    protected boolean acceptsPath(String str) {
        return FileUtil.isApk(str);
    }

    @Override
    protected int getStorageId() {
        return 4;
    }
}
