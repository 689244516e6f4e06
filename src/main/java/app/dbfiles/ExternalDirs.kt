package app.dbfiles

import android.content.Context

/**
 * Roots of the mounted external storages (the primary one first), taken from the app's external
 * files folders, for example /storage/emulated/0 from /storage/emulated/0/Android/data/<pkg>/files.
 */
object ExternalDirs {
    @JvmStatic
    fun getPaths(context: Context): List<String> {
        val roots = ArrayList<String>()
        for (dir in context.getExternalFilesDirs(null)) {
            if (dir == null) continue
            val path = dir.absolutePath
            val index = path.indexOf("/Android/")
            val root = if (index > 0) path.substring(0, index) else path
            if (root !in roots) roots.add(root)
        }
        return roots
    }
}
