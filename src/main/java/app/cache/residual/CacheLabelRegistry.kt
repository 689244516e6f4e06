package app.cache.residual

import android.content.Context

/** Labels of the installed apps by package name, for naming the files apps leave behind. */
object CacheLabelRegistry {
    fun labels(context: Context): HashMap<String, String> {
        val result = HashMap<String, String>()
        try {
            val pm = context.packageManager
            for (app in pm.getInstalledApplications(0)) {
                result[app.packageName] = app.loadLabel(pm).toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
