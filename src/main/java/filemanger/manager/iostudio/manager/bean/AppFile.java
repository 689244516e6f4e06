/*
 * Holds a file's name, path, type code, size, MIME type and child paths, and carries them between
 * Android components as a Parcelable. The exists2, getLastModified and getLength methods ignore
 * the stored fields and query the file system through path on every call.
 */
package filemanger.manager.iostudio.manager.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class AppFile implements Parcelable {
    public String name;
    public String path;
    public int fileType;
    public long size;
    public String mimeType;

    public String[] childPaths;

    public AppFile() {
    }


    /**
     * path must be non-null, since new File(null) throws NullPointerException.
     */
    public boolean exists2() {
        return new File(path).exists();
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return new File(path).lastModified();
    }

    public long getLength() {
        return new File(path).length();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side corrupts
     * every later field.
     */
    protected AppFile(Parcel in) {
        name = in.readString();
        path = in.readString();
        mimeType = in.readString();
        fileType = in.readInt();
        size = in.readLong();
        childPaths = in.createStringArray();
    }

    public static final Creator<AppFile> CREATOR = new Creator<AppFile>() {
        @Override
        public AppFile createFromParcel(Parcel in) {
            return new AppFile(in);
        }

        @Override
        public AppFile[] newArray(int size) {
            return new AppFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(mimeType);
        dest.writeInt(fileType);
        dest.writeLong(size);
        dest.writeStringArray(childPaths);
    }
}
