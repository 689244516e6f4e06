/*
 * A titled group of audio tracks whose title also serves as its folder path. getCurrent picks the
 * longest track again on every call. getTotalSize caches the summed size until the item count
 * changes.
 */
package app.storage;

import java.util.List;

public class Tracklist {
    private AudioTrack current;
    private long totalSizeCache = -1;
    private int countCache = -1;
    public String title;
    public String subtitle;
    public List<AudioTrack> items;
    private long created;

    public Tracklist(String title, String subtitle, List<AudioTrack> items, long created) {
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
        this.created = created;
    }

    // Picks the track with the longest duration.
    public void updateCurrent() {
        if (items!=null) {
            // Starting at 0 with a strict > means ties keep the earliest track and zero-length
            // tracks never win, so durations 3, 5, 5 pick the first 5. If no track has a positive
            // duration, current keeps its previous value, which is null at first.
            long longest = 0;
            for (AudioTrack at : items) {
                long l = at.getDuration();
                if (l>longest) {
                    current = at;
                    longest = l;
                }
            }
        }
    }

    public long getCreated() {
        return created;
    }

    public int getCount() {
        return items!=null?items.size():0;
    }

    public AudioTrack getCurrent() {
        updateCurrent();
        return current;
    }

    // Cached sum, recomputed when the item count changes.
    public long getTotalSize() {
        // -1 forces the first sum, and after that only a changed count triggers a new one. Sizes
        // 10 and 20 give 30, and replacing a track keeps the count the same, so the result stays
        // 30.
        if (totalSizeCache < 0 || countCache!=getCount()) {
            totalSizeCache = 0;
            countCache = getCount();
            if (items!=null) {
                for (AudioTrack item : items)
                    totalSizeCache += item.getSize();
            }
        }
        return totalSizeCache;
    }

    /** The folder path, which the title holds; callers read it as "path". */
    public String getPath() {
        return title;
    }

    /** The tracks, as callers name them. */
    public List<AudioTrack> getMediaFileList() {
        return items;
    }

    public void setMediaFileList(List<AudioTrack> list) {
        items = list;
    }
}
