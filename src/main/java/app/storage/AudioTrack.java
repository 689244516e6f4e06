/*
 * Holds one audio file's name, path, size, duration and last-modified time as a Serializable value
 * that callers fill in through setters.
 */
package app.storage;

import com.blankj.utilcode.util.FileUtils;

import java.io.Serializable;

public class AudioTrack implements Serializable {
    private String name;
    private String path;
    private long size;
    private long duration;
    /**
     * -1 marks bitrate, channel count and last-modified time as not yet known, while size and
     * duration start at 0.
     */
    private int bitrate = -1;
    private int channels = -1;
    private long lastModified = -1;
    private boolean favorite = true;

    // Getters/setters
    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public void setLastModified(long value) {
        lastModified = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

    public String getName() {
        // When no name was set, it is taken once from the path's file name and stored, so a later
        // setPath does not change a name already derived.
        if (name==null && path!=null)
            name = FileUtils.getFileName(path);
        return name;
    }

    public String getPath() {
        return path;
    }
}
