/*
 * Reads the remote view_icon_size value as an int, which is 0 while config is disabled or
 * unfetched.
 */
package analytics2;

public final class ViewConfig {

    public static final ViewConfig instance = new ViewConfig();

    private ViewConfig() {}

    public final int getViewIconSize() {
        return (int) Analytics.getConfigLong("view_icon_size");
    }
}
