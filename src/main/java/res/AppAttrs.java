package res;

import files.fileexplorer.filemanager.R;

/**
 * Icons and colours of the junk lists. DimenUtils reads each as a theme attribute or, as here, as
 * a resource of its own.
 */
public final class AppAttrs {
    public static final int ICON_DEFAULT = R.drawable.junk_icon_file;
    public static final int ICON_APK = R.drawable.junk_icon_apk;
    public static final int ICON_EMPTY_FOLDER = R.drawable.junk_icon_folder;
    public static final int fileIcon = ICON_DEFAULT;
    /** Level list: 0 unchecked, 1 checked, 2 partly checked. */
    public static final int checkStateDrawable = R.drawable.junk_check_state;
    public static final int activeTextColor = R.color.junk_active_text;
    public static final int emptyTextColor = R.color.junk_empty_text;

    private AppAttrs() {
    }
}
