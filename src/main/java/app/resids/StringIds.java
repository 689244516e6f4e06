package app.resids;

import files.fileexplorer.filemanager.R;

/**
 * Texts of the rating dialog's action button (AppPrefs).
 */
public final class StringIds {
    /** Before a rating is chosen. */
    public static final int stringMessage = R.string.rate_us;
    /** After a rating was sent to the store. */
    public static final int stringAction = R.string.kk;
    /** At five stars. */
    public static final int stringTitle = R.string.rate_us;

    private StringIds() {
    }
}
