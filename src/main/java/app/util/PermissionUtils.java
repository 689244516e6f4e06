package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Permission pages of the system: the app's settings page (for a permission denied for good) and
 * the all-files access page, and whether notifications are denied.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    public static void openAppSettings(String packageName, Context context) {
        AppSettings.openAppSettings(packageName, context);
    }

    /** Sends the user to the app's settings page to grant storage access there. */
    public static void requestAccess(Activity activity) {
        openAppSettings(activity.getPackageName(), activity);
    }

    /** The all-files access page of this app (Android 11+), else the app's settings page. */
    public static void requestManageStorage(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            } catch (ActivityNotFoundException e) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    return;
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
        requestAccess(activity);
    }

    /** Android 13+ with the notification permission not granted. */
    public static boolean isNotificationDenied(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }
}
