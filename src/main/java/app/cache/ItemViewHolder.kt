package app.cache

import android.content.Context
import app.dbfiles.ExternalDirs
import cache.junk.ad.PathListEncoder
import java.io.File

/**
 * Where the app-cache rules point on this device. The rules name an app by the key of its package
 * and its folders by their encoded names (PathListEncoder), so the folders found are indexed the
 * same way: each app's data folders by package key, and a folder's sub-folders by encoded name.
 */
object ItemViewHolder {
    /** Package key of every app data folder of the storage, with that folder's path. */
    fun loadPathMap(context: Context): HashMap<String, String> {
        val result = HashMap<String, String>()
        for (root in ExternalDirs.getPaths(context)) {
            val data = File(root, "Android/data").listFiles() ?: continue
            for (dir in data) {
                if (dir.isDirectory) result.putIfAbsent(CacheKeys.buildKey(dir.name), dir.absolutePath)
            }
        }
        return result
    }

    /** Encoded name of every folder under path (two levels), with its full path. */
    fun getMapByKey(path: String): Map<String, String> {
        val result = HashMap<String, String>()
        collect(File(path), "", 1, result)
        return result
    }

    private fun collect(dir: File, relative: String, level: Int, result: MutableMap<String, String>) {
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (!child.isDirectory) continue
            val name = "$relative/${child.name}"
            result.putIfAbsent(PathListEncoder.encodePathList(name), child.absolutePath)
            if (level < 2) collect(child, name, level + 1, result)
        }
    }
}
