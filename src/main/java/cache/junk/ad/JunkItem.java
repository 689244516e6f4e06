/*
 * Immutable value for one junk record: a relative path and a size. The scanner resolves the path
 * on disk and uses the size only as a key into the name maps. Equality and hashing cover both
 * fields.
 */
package cache.junk.ad;

import app.core.StringDecryptor;

import kotlin.jvm.internal.Intrinsics;

/**
 * 垃圾条目
 */
public final class JunkItem {

    /**
     * 路径
     */
    private String path;

    /**
     * 容量
     */
    private long size;

    public JunkItem(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public final String getPath() {
        return path;
    }

    public final long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return true;
        } else if (!(other instanceof JunkItem)) {
            return false;
        } else {
            JunkItem item = (JunkItem) other;
            // areEqual compares null paths safely, so two items with null paths and equal sizes
            // are equal.
            if (!Intrinsics.areEqual(this.path, item.path)) {
                result = false;
            } else if (this.size != item.size) {
                result = false;
            }

            return result;
        }
    }

    @Override
    public int hashCode() {
        String path = this.path;
        int pathHash;
        if (path == null) {
            pathHash = 0;
        } else {
            pathHash = path.hashCode();
        }

        // A null path contributes 0, and the size is folded in with the usual 31 multiplier,
        // matching equals.
        return pathHash * 31 + Long.hashCode(this.size);
    }

    @Override
    public String toString() {
        return StringDecryptor.decrypt("") + this.path + StringDecryptor.decrypt("") + this.size + ")";
    }
}
