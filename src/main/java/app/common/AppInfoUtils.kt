package app.common

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

/** Label and icon of an installed app; the package name and null when it is not installed. */
object AppInfoUtils {
    @JvmStatic
    fun getAppLabel(context: Context, packageName: String): String {
        return try {
            val pm = context.packageManager
            pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
    }

    @JvmStatic
    fun getAppIcon(context: Context, packageName: String): Drawable? {
        return try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** True when this app's version name ends in something other than a digit (a test build). */
    @JvmStatic
    fun hasNonDigitVersionSuffix(context: Context): Boolean {
        val versionName = format2.CommonUtils.getVersionName(context)
        return !versionName.isNullOrEmpty() && !versionName.last().isDigit()
    }
}
