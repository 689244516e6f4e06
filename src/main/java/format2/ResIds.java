/*
 * Constant int arrays: four tab indexes, plus three-entry arrays of item indexes, drawable ids and
 * string ids.
 */
package format2;

import files.fileexplorer.filemanager.R;

public class ResIds {
    public static final int[] tabIndexes = {0, 1, 2, 3};
    public static final int[] itemIndexes = {10, 6, 7};
    public static final int[] iconResIds = {R.drawable.ic_reset_dialog, R.drawable.ic_video_multi, R.drawable.ic_info};
    public static final int[] titleResIds = {R.string.pref_reset_scan, R.string.video, 2131755622};
    public static final int[] subtitleResIds = {R.string.pref_reset_scan, R.string.video_stream_select, 2131755623};
}
