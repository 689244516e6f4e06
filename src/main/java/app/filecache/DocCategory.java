/*
 * Document settings for MediaScanner: eighteen LIKE patterns on _data covering office, text,
 * e-book and log endings, FileUtil.isEbook as the path test, and .doc_cache as the cache file.
 */
package app.filecache;

import app.util.FileUtil;

public final class DocCategory extends MediaScanner {
    @Override
    protected String getCacheFileName() {
        return ".doc_cache";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{
                "%.doc",
                "%.docx",
                "%.xls",
                "%.xlsx",
                "%.ppt",
                "%.pptx",
                "%.pdf",
                "%.txt",
                "%.wps",
                "%.mobi",
                "%.umd",
                "%.ebk",
                "%.chm",
                "%.epub",
                "%.azw3",
                "%.xml",
                "%.odt",
                "%.log"
        };
    }

    @Override
    protected String getSelection() {
        // Eighteen placeholders, nine lines of two, bound in order to the eighteen patterns; both
        // lists must change together.
        return "_data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?";
    }

    /**
     * Uses isEbook, the same test CacheCleaner uses to route paths to this category, so both agree
     * on what counts as a document.
     */
    @Override
    protected boolean acceptsPath(String str) {
        return FileUtil.isEbook(str);
    }

    @Override
    protected int getStorageId() {
        return 3;
    }
}
