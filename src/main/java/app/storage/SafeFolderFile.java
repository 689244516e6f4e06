/*
 * An immutable pair of paths, the current path and the origin path, compared by value.
 */
package app.storage;

import kotlin.jvm.internal.Intrinsics;

public final class SafeFolderFile {
    private final String path;

    private final String originPath;

    public SafeFolderFile(String path, String originPath) {

        // Kotlin's check throws NullPointerException for a null argument, which lets equals and
        // hashCode use both fields without null checks.
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(originPath, "originPath");
        this.path = path;
        this.originPath = originPath;
    }

    public final String getOriginPath() {
        return this.originPath;
    }

    public final String getPath() {
        return this.path;
    }

    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SafeFolderFile)) {
            return false;
        }
        SafeFolderFile safeFolderFile = (SafeFolderFile) obj;
        return Intrinsics.areEqual(this.path, safeFolderFile.path) && Intrinsics.areEqual(this.originPath, safeFolderFile.originPath);
    }

    public int hashCode() {

        // Combines both hashes as 31 * path + originPath, so equal instances, which need both
        // strings equal, get the same hash.
        return (this.path.hashCode() * 31) + this.originPath.hashCode();
    }

    public String toString() {

        return "SafeFolderFile(path=" + this.path + ", originPath=" + this.originPath + ")";
    }
}
