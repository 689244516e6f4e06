/*
 * An empty folder found by the scan, created with every field at its default.
 */
package app.junk.scan;

public final class EmptyFolderJunk extends JunkItem {
    public EmptyFolderJunk() {
        super(null, null, 0L, 7, null);
    }
}
