package cache.junk.ad

import app.dbfiles.ExternalDirs
import core.AppContextHolder
import java.io.File

/**
 * Finds the folder an ad-junk rule names. The rules hold folder paths as PathListEncoder encodes
 * them; the folders of the storage (three levels deep) are encoded the same way once, and a rule
 * resolves to the folder, relative to the storage root and starting with '/', whose code it holds.
 */
object JunkPathResolver {
    private const val DEPTH = 3
    private var index: Map<String, String>? = null

    @JvmStatic
    @Synchronized
    fun resolve(encoded: String): String? {
        val folders = index ?: buildIndex().also { index = it }
        return folders[encoded]
    }

    private fun buildIndex(): Map<String, String> {
        val result = HashMap<String, String>()
        for (root in ExternalDirs.getPaths(AppContextHolder.get())) {
            collect(File(root), "", 1, result)
        }
        return result
    }

    private fun collect(dir: File, relative: String, level: Int, result: MutableMap<String, String>) {
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (!child.isDirectory) continue
            val path = "$relative/${child.name}"
            result.putIfAbsent(PathListEncoder.encodePathList(path), path)
            if (level < DEPTH) collect(child, path, level + 1, result)
        }
    }
}
