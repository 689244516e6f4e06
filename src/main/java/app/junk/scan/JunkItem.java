/*
 * Holds the name, path and size of one junk entry found by the scans; null is rejected for name
 * and path both in the constructor and in the setters.
 */
package app.junk.scan;

import app.core.StringDecryptor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class JunkItem {

    private String path;
    private String name;
    private long size;

    public JunkItem(String name, String path, long size) {
        Intrinsics.checkNotNullParameter(name, StringDecryptor.decrypt(""));
        Intrinsics.checkNotNullParameter(path, StringDecryptor.decrypt(""));

        this.name = name;
        this.path = path;
        this.size = size;
    }

    // Default-arguments constructor: each set bit of mask replaces the matching argument with its default.
    public JunkItem(String name, String path, long size, int mask, DefaultConstructorMarker marker) {
        // Example: mask 7 sets bits 1, 2 and 4, giving an empty name and path and size 0, which is
        // what both subclasses pass.
        this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? "" : path, (mask & 4) != 0 ? 0L : size);
    }

    public final String getName() {
        return name;
    }

    public final String getPath() {
        return path;
    }

    public final long getSize() {
        return size;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, StringDecryptor.decrypt(""));
        this.name = name;
    }

    public final void setPath(String path) {
        Intrinsics.checkNotNullParameter(path, StringDecryptor.decrypt(""));
        this.path = path;
    }

    /**
     * Size is stored unchecked, so any long, including a negative one, is kept.
     */
    public final void setSize(long size) {
        this.size = size;
    }

    /**
     * Builds the text from fixed labels placed around name, path and size, ending with ')'.
     */
    public String toString() {
        return StringDecryptor.decrypt("") + name + StringDecryptor.decrypt("") + path + StringDecryptor.decrypt("") + size + ')';
    }

}
