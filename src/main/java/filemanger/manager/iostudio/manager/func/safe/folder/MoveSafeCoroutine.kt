/*
 * Starts moving the chosen media items into FileUtil.safeFolderDir by sending their names to
 * CopyService. On API levels below 30, when the first item lies on removable storage, it first
 * checks for a persisted uri for that volume. If there is none, it stores the selection in
 * pendingMoveInSelection, sets the fragment's permission flags and shows an explanation instead of
 * starting the service.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.content.Intent
import android.os.Build

import app.dialog.PermissionUI
import app.util.FileUtil
import app.util.FileOps
import app.util.StorageUtils

import filemanger.manager.iostudio.manager.service.CopyService

import app.storage.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MoveSafeCoroutine(
    private val files: List<MediaItem>,
    private val fragment: SafeFileFragment
) {
    suspend fun run() {
        // Only the first item decides the removable-storage check. An empty list skips the check
        // and starts the service with an empty list.
        val firstOrNull = files.firstOrNull()
        // Below Android 11, removable storage needs a granted SAF uri before moving
        if (firstOrNull != null && Build.VERSION.SDK_INT < 30 && StorageUtils.isUnderRemovableStorage(firstOrNull.name)) {
            val savedUri =
                withContext(Dispatchers.IO) { FileOps.resolvePath(PermissionUI.findStorageVolumePath(firstOrNull.name)) }
            if (!FileOps.isPersisted(savedUri)) {
                fragment.pendingMoveInSelection = files
                fragment.setOpenPickUpsDocument(true)
                fragment.permissionAction = 1
                fragment.permissionUI.showExplanationAuto(firstOrNull.name)
                return
            }
        }
        // If the fragment is detached, nothing starts and pendingMoveInSelection stays as it was.
        val context = fragment.context ?: return
        val intent = Intent(context, CopyService::class.java)
            .putExtra("code", 2)
            .putExtra("path", FileUtil.safeFolderDir)
            .setAction("com.filemamager.action_copy_start")
        val collection = ArrayList<String>()
        val mediaItems = files
        for (mediaItem in mediaItems) {
            val s = mediaItem.name
            // Items with a null name are left out of the list extra.
            if (s != null) {
                collection.add(s)
            }
        }
        intent.putStringArrayListExtra("list", ArrayList(collection))
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        // The pending selection is cleared only after the service has been started, so it survives
        // the permission detour.
        fragment.pendingMoveInSelection = null
    }
}
