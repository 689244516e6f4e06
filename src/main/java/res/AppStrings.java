package res;

import files.fileexplorer.filemanager.R;

/**
 * The string resources of the junk scan (group names, row states) and of its exit dialog.
 */
public final class AppStrings {
    public static final int APP_CACHE = R.string.junk_app_cache;
    public static final int RESIDUAL = R.string.junk_residual;
    public static final int TEMP = R.string.junk_temp;
    public static final int EMPTY_FOLDER = R.string.junk_empty_folder;
    public static final int OTHERS = R.string.junk_others;
    public static final int APK = R.string.junk_apk;
    /** A group name whose header shows half the sum of its rows; none of the scan groups has it. */
    public static final int halvedSizeGroupName = R.string.junk_ad_cache;
    public static final int emptyGroupStatus = R.string.junk_group_empty;
    public static final int fontFamilyActive = R.string.junk_font_active;
    public static final int fontFamilyEmpty = R.string.junk_font_empty;
    public static final int stateEnabled = R.string.junk_apk_installed;
    public static final int stateDisabled = R.string.junk_apk_not_installed;
    public static final int app_name = R.string.app_name;
    public static final int cancel = R.string.cancel;
    public static final int title = R.string.junk_exit_title;
    public static final int force_stop = R.string.junk_force_stop;
    public static final int exit_cleaning_des = R.string.junk_exit_cleaning_des;
    public static final int exit_scanning_des = R.string.junk_exit_scanning_des;

    private AppStrings() {
    }
}
