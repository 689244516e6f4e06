/*
 * Video settings for MediaScanner: twenty-seven LIKE patterns on _data,
 * MediaStoreHelper.isVideoFile as the path test, .video_cache as the cache file, duration support
 * on, and getStorageId 0, which is CacheCleaner's index for video.
 */
package app.filecache;

import app.util.MediaStoreHelper;

public final class VideoCategory extends MediaScanner {
    @Override
    protected String getCacheFileName() {
        return ".video_cache";
    }

    @Override
    protected String[] getSelectionArgs() {
        // Each pattern is a LIKE suffix match, so %.rm does not match .rmvb and %.ts does not
        // match .m2ts; overlapping endings need their own entries.
        return new String[]{
                "%.mp4",
                "%.mkv",
                "%.flv",
                "%.wmv",
                "%.rm",
                "%.rmvb",
                "%.mov",
                "%.avi",
                "%.swf",
                "%.3gp",
                "%.ts",
                "%.mpg",
                "%.mpeg",
                "%.vob",
                "%.ogv",
                "%.h264",
                "%.webm",
                "%.3g2",
                "%.asf",
                "%.m2v",
                "%.m4v",
                "%.m2t",
                "%.m2ts",
                "%.mts",
                "%.f4v",
                "%.divx",
                "%.mp2v"
        };
    }

    @Override
    protected String getSelection() {
        // Placeholders are positional: the n-th ? takes the n-th pattern, so adding or removing an
        // extension changes both this string and the array.
        return "_data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ?";
    }

    @Override
    protected boolean acceptsPath(String str) {
        return MediaStoreHelper.isVideoFile(str);
    }

    @Override
    protected boolean supportsDuration() {
        return true;
    }

    @Override
    protected int getStorageId() {
        return 0;
    }
}
