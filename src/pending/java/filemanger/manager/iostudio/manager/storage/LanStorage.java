/*
 * Immutable Storage built from a path, an optional custom name and LanServerData. It is parcelled
 * as path, custom name, then lanData, and CREATOR reads them back in that order. equals and
 * hashCode both use all three fields. The Companion's splitPath cuts a full path at the first "/"
 * after its last colon, giving a root part and the remaining path.
 */
package filemanger.manager.iostudio.manager.storage;

import android.os.Parcel;
import android.os.Parcelable;

import filemanger.manager.iostudio.manager.func.lan.base.LanServerData;

import kotlin.Pair;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LanStorage extends Storage {

    /**
     * Singleton holder for splitPath, created through the marker constructor with null.
     */
    public static final Companion Companion = new Companion(null);

    private final String path;
    private final String customName;
    private final LanServerData lanData;

    public String getCustomName() {
        return customName;
    }

    public final LanServerData getLanData() {
        return this.lanData;
    }

    public LanStorage(String path, String customName, LanServerData lanData) {
        this.path = path;
        this.customName = customName;
        this.lanData = lanData;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(path);
        parcel.writeString(customName);
        parcel.writeParcelable(lanData, i);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LanStorage)) {
            return false;
        }
        LanStorage lanStorage = (LanStorage) obj;
        if (!Intrinsics.areEqual(getPath(), lanStorage.getPath())) {
            return false;
        }
        if (!Intrinsics.areEqual(getCustomName(), lanStorage.getCustomName())) {
            return false;
        }
        return Intrinsics.areEqual(this.lanData, lanStorage.lanData);
    }

    @Override
    public final int hashCode() {
        // A null customName contributes 0. path and lanData are hashed directly. The same three
        // fields feed equals, so equal objects hash equally.
        return this.lanData.hashCode() + (((getPath().hashCode() * 31) + (getCustomName() == null ? 0 : getCustomName().hashCode())) * 31);
    }

    public final String toString() {
        String path = getPath();
        String customName = getCustomName();
        return "LanStorage(path=" + path + ", customName=" + customName + ", lanData=" + this.lanData + ")";
    }

    public static final Creator<LanStorage> CREATOR;

    static {
        // A local Creator class is defined and assigned inside the static block.
        final class LanStorageCreator implements Creator<LanStorage> {
            @Override
            public final LanStorage createFromParcel(Parcel parcel) {
                // Java evaluates arguments left to right, so the reads run path, customName,
                // lanData, matching writeToParcel. lanData is loaded with LanStorage's class
                // loader.
                return new LanStorage(parcel.readString(), parcel.readString(), parcel.readParcelable(LanStorage.class.getClassLoader()));
            }

            @Override
            public final LanStorage[] newArray(int i) {
                return new LanStorage[i];
            }
        }
        CREATOR = new LanStorageCreator();
    }

    public static final class Companion {
        private Companion() {
        }

        // Splits a full path into the server part up to the first "/" after the colon and the remaining path.
        public final Pair<String, String> splitPath(String fullPath) {
            String rest;
            // Searches backward from the end, so this finds the last colon in the path.
            int colonIndex = StringsKt.lastIndexOf((CharSequence) fullPath, ":", StringsKt.getLastIndex(fullPath), false);
            if (colonIndex != -1) {
                String tail = fullPath.substring(colonIndex);
                int slashIndex = StringsKt.indexOf((CharSequence) tail, "/", 0, false);
                if (slashIndex == -1) {
                    // With no slash after the colon, the whole path is the root and the rest is
                    // "/". For example, "host:445" gives ("host:445", "/").
                    rest = "/";
                    return new Pair<>(fullPath, rest);
                }
                int i = slashIndex + colonIndex;
                String root = fullPath.substring(0, i);
                rest = fullPath.substring(i);
                return new Pair<>(root, rest);
            }
            // A path with no colon returns null, so callers must handle a null result.
            return null;
        }

        /**
         * Delegates to the private constructor; the marker argument is not used.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
