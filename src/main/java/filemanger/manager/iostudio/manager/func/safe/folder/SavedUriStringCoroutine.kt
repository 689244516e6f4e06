/*
 * Resolves the storage volume that holds the path and returns whatever FileOps.resolvePath gives,
 * possibly null.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import app.dialog.PermissionUI
import app.util.FileOps

internal class SavedUriStringCoroutine(private val path: String) {
    fun run(): String? {
        return FileOps.resolvePath(PermissionUI.findStorageVolumePath(path))
    }
}
