package common;

import files.fileexplorer.filemanager.R;

/** View and menu ids of the junk whitelist screen. */
public final class Id {
    /** The divider under the "remove all" line. */
    public static final int F = R.id.junk_whitelist_clear_divider;
    /** The "remove all" line. */
    public static final int H = R.id.junk_whitelist_clear;
    /** The menu item that opens the whitelist guide. */
    public static final int T = R.id.junk_whitelist_help;

    private Id() {
    }
}
