/*
 * Audio settings for MediaScanner: fourteen LIKE patterns on _data, MediaStoreHelper.isAudioFile
 * as the path test, .audio_cache as the cache file, and duration support switched on.
 */
package app.filecache;

import app.util.MediaStoreHelper;

public final class AudioCategory extends MediaScanner {
    @Override
    protected String getCacheFileName() {
        return ".audio_cache";
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[]{
                "%.mp3",
                "%.ogg",
                "%.wav",
                "%.aac",
                "%.flac",
                "%.mid",
                "%.m4a",
                "%.ape",
                "%.ac3",
                "%.wma",
                "%.mp2",
                "%.amr",
                "%.m3u",
                "%.opus"
        };
    }

    @Override
    protected String getSelection() {
        // Fourteen placeholders, bound in order to the fourteen patterns of getSelectionArgs;
        // adding an extension needs another or _data like ? here.
        return "_data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?"
                + " or _data like ? or _data like ?";
    }

    @Override
    protected boolean acceptsPath(String str) {
        return MediaStoreHelper.isAudioFile(str);
    }

    /**
     * Returns true, as VideoCategory does; the other categories shown do not override it.
     */
    @Override
    protected boolean supportsDuration() {
        return true;
    }

    @Override
    protected int getStorageId() {
        return 1;
    }
}
