package app.storage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed user app as the app lists show it: label, package, its APK file and size, and the
 * install date. Parcelable, so a selection can go to BackupService in an intent.
 */
public class AppEntry implements Parcelable {
    public String label;
    public String name;
    public String packageName;
    public String sourceDir;
    public String apkPath;
    public String[] splitSourceDirs;
    public long size;
    public long date;

    public AppEntry() {
    }

    protected AppEntry(Parcel in) {
        label = in.readString();
        name = in.readString();
        packageName = in.readString();
        sourceDir = in.readString();
        apkPath = in.readString();
        splitSourceDirs = in.createStringArray();
        size = in.readLong();
        date = in.readLong();
    }

    public String getName() {
        return name != null ? name : label;
    }

    public String getLabel() {
        return label;
    }

    /** The base APK file. */
    public String getPath() {
        return apkPath != null ? apkPath : sourceDir;
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public boolean isDirectory() {
        return false;
    }

    public long length() {
        return size;
    }

    public long getDate() {
        return date;
    }

    /** The install date; the date sort reads it as the entry's time. */
    public long getLastModified() {
        return date;
    }

    /** False once the app's APK is gone (uninstalled since the list was read). */
    public boolean exists() {
        return getPath() != null && new java.io.File(getPath()).exists();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(sourceDir);
        dest.writeString(apkPath);
        dest.writeStringArray(splitSourceDirs);
        dest.writeLong(size);
        dest.writeLong(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };
}
