package common;

import files.fileexplorer.filemanager.R;

/** Strings of the junk whitelist screen. */
public final class AppStrings {
    public static final int t = R.string.junk_whitelist_title;

    private AppStrings() {
    }
}
