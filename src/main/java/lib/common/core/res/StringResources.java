package lib.common.core.res;

import files.fileexplorer.filemanager.R;

/** Strings of the reminder settings screen. */
public final class StringResources {
    public static final int setting_notification_reminder = R.string.reminder_settings_title;

    private StringResources() {
    }
}
