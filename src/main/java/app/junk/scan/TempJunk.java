/*
 * Junk item subtype that the directory walker creates for one particular file suffix.
 */
package app.junk.scan;

public final class TempJunk extends JunkItem {
    public TempJunk() {
        super(null, null, 0L, 7, null);
    }
}
