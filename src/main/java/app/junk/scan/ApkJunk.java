/*
 * Junk item subtype that the directory walker creates for either of two file suffixes.
 */
package app.junk.scan;

public final class ApkJunk extends JunkItem {
    public ApkJunk() {
        super(null, null, 0L, 7, null);
    }
}
