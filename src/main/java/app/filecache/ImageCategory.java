/*
 * Image settings for MediaScanner: six LIKE patterns on _data for gif, jpg, jpeg, png, bmp and
 * webp, MediaStoreHelper.isImageFile as the path test, and .image_cache as the cache file.
 */
package app.filecache;

import app.util.MediaStoreHelper;

public final class ImageCategory extends MediaScanner {
    @Override
    protected String getCacheFileName() {
        return ".image_cache";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{
                "%.gif",
                "%.jpg",
                "%.jpeg",
                "%.png",
                "%.bmp",
                "%.webp"
        };
    }

    @Override
    protected String getSelection() {
        // Six placeholders, bound in order to the six patterns above.
        return "_data like ? or _data like ? or _data like ?"
                + " or _data like ? or _data like ? or _data like ?";
    }

    @Override
    protected boolean acceptsPath(String str) {
        return MediaStoreHelper.isImageFile(str);
    }

    @Override
    protected int getStorageId() {
        return 2;
    }
}
