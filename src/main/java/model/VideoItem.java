package model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One video of the player's playlist: where it is, its title, its length and where playback
 * stopped last (milliseconds).
 */
public class VideoItem implements Parcelable {
    public String path;
    public String title;
    public long duration;
    public long lastPosition;
    /** Set for entries read from inside an archive (their path is the archive alias). */
    public Boolean selected;

    public VideoItem() {
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    protected VideoItem(Parcel in) {
        path = in.readString();
        title = in.readString();
        duration = in.readLong();
        lastPosition = in.readLong();
    }

    /** Content, http(s) and file paths as they are; plain paths as file Uris. */
    public Uri getUri() {
        if (path == null) {
            return null;
        }
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeLong(lastPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
