package common;

import files.fileexplorer.filemanager.R;

/** Menus of the junk whitelist screen. */
public final class MenuIds {
    public static final int JUNK_WHITELIST = R.menu.junk_whitelist;

    private MenuIds() {
    }
}
