package app.util

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.Settings
import app.storage.AppEntry
import core.AppContextHolder

/**
 * The user apps as last listed by AppUtils.listUserApps, and the two grants the cleaner asks for:
 * usage access (app cache sizes) and all-files access.
 */
object AppListSettings {
    @Volatile
    private var apps: List<AppEntry>? = null

    @JvmStatic
    fun isCacheEnabled(): Boolean = true

    @JvmStatic
    fun saveAppList(list: List<AppEntry>) {
        apps = ArrayList(list)
    }

    /** The saved list, or a new listing when none was saved yet. */
    @JvmStatic
    fun getApps(): List<AppEntry> = apps ?: AppUtils.listUserApps()

    /** True when the app may read usage stats, which the app cache sizes need. */
    @JvmStatic
    fun hasUsageAccess(): Boolean {
        val context = AppContextHolder.context
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    @JvmStatic
    fun getPermissionIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    /** All-files access exists from Android 11; before it the storage permission is enough. */
    @JvmStatic
    fun isManageStorageGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    @JvmStatic
    fun manageStorageIntent(): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + AppContextHolder.context.packageName))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + AppContextHolder.context.packageName))
        }
}
