/*
 * Holds one file's listing data and passes between Android components as a Parcelable. The private
 * constructor and writeToParcel must keep the same field order, because a Parcel is read back by
 * position.
 */
package model2;

import android.os.Parcel;
import android.os.Parcelable;

public class FileItem implements Parcelable {
    public String path;
    public long lastModified;
    public String mimeType;
    public long size;
    public int type = -1;
    public int flags = -1;
    public String name;
    /**
     * Not written to the Parcel, so a copy read from a Parcel starts as null and getSelected
     * reports false until it is set.
     */
    private Boolean selected = null;

    public FileItem() {
    }

    public boolean getSelected() {
        return selected != null && selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    private FileItem(Parcel in) {
        path = in.readString();
        lastModified = in.readLong();
        mimeType = in.readString();
        size = in.readLong();
        type = in.readInt();
        flags = in.readInt();
        name = in.readString();
    }

    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(lastModified);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeInt(type);
        // The parameter named flags shadows the field, so this.flags is needed to write the item's
        // own value.
        dest.writeInt(this.flags);
        dest.writeString(name);
    }
}
