/*
 * A junk item whose name, path and size all start at their defaults.
 */
package app.junk.scan;

public final class DefaultJunkItem extends JunkItem {
    public DefaultJunkItem() {
        super(null, null, 0L, 7, null);
    }
}
