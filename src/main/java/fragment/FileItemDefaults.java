/*
 * Static fallback values that take a FileListHost they never read: a count of 1, a null path, null
 * items and not hidden.
 */
package fragment;

import java.util.List;

public final class FileItemDefaults {
    public static int getDefaultCount(FileListHost __this) {
        return 1;
    }

    public static String getDefaultPath(FileListHost __this) {
        return null;
    }

    public static List getDefaultItems(FileListHost __this) {
        return null;
    }

    public static boolean isDefaultHidden(FileListHost __this) {
        return false;
    }
}
