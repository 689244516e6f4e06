package fragment

import android.os.Build

import analytics2.NewUserFlow
import analytics2.VoteManager

import app.db.FavoriteDb
import app.db.HideDb

import app.dialog.PermissionUI

import app.dialog2.MultiOptionDialog

import app.model.FileItem
import app.model.LocalFile

import event.ExitEvent
import event.RefreshEvent

import files.fileexplorer.filemanager.R

import format2.ToastUtils2

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

import app.util.FileUtils
import app.util.PrefStore
import app.util.FileOps
import app.util.StorageUtils

abstract class CommonControlFragment : LoaderFragment(), CoroutineScope {

    private suspend fun doFavoriteTask(
        coroutineScope: CoroutineScope,
        selectedFilePath: String,
    ) {
        NewUserFlow.trackNewUserFlow("Operate/Favorite")
        val isAdd = withContext(Dispatchers.IO) {
            val favoriteDb = FavoriteDb.getInstance()
            val mediaFolderType = getMediaFolderTypeOf(this@CommonControlFragment)
            val favorTime = favoriteDb.getFavorTime(selectedFilePath, mediaFolderType)
            // A positive favour time means the path is already a favourite, so this call toggles
            // it off.
            return@withContext if (favorTime > 0L) {
                val sourceTag = getSourceTagOf(this@CommonControlFragment)
                VoteManager.trackSourceClick(sourceTag, "Unfavorite")
                FavoriteDb.getInstance().removeFavorite(selectedFilePath, mediaFolderType)
                false
            } else {
                val sourceTag = getSourceTagOf(this@CommonControlFragment)
                VoteManager.trackSourceClick(sourceTag, "Favorite")
                val file = File(selectedFilePath)
                FavoriteDb.getInstance().add(selectedFilePath, file.isDirectory, mediaFolderType)
                true
            }
        }
        EventBus.getDefault().post(ExitEvent())
        // The toast runs on Main in the caller's scope, while the database work above ran on IO.
        coroutineScope.launch(Dispatchers.Main) {
            if (isAdd) {
                ToastUtils2.show(R.string.hb)
            } else {
                ToastUtils2.show(R.string.hd)
            }
        }
    }

    private suspend fun doHideTask(
        hidePathList: ArrayList<String>?,
    ) {
        val hideDb = HideDb.getInstance()
        hideDb.hidePaths(hidePathList)
        // The flag is cleared before the fragment is checked, so the first-hide dialog is never
        // offered again, even if the fragment has detached.
        val isFirstHide = PrefStore.getBoolean2("is_first_hide", true)
        if (isFirstHide) {
            PrefStore.putBoolean2("is_first_hide", false)
        }
        withContext(Dispatchers.Main) {
            // With no context, the toast, dialog and refresh are all skipped.
            val context = this@CommonControlFragment.context ?: return@withContext
            ToastUtils2.show(R.string.it)
            if (isFirstHide && isAlive) {
                val multiOptionDialog = MultiOptionDialog(context)
                val showDialogMessage = context.getString(R.string.i2, context.getString(R.string.`is`))
                multiOptionDialog.setMessage(showDialogMessage)
                    .setPositiveButton(context.getString(R.string.o8))
                    .show()
            }
            refreshHostActivityOf(this@CommonControlFragment)
            // Only the first path is used: hiding "/sd/a/b.txt" refreshes "/sd".
            if (hidePathList != null && hidePathList.size > 0) {
                val localFile = LocalFile(hidePathList[0])
                if (localFile.getParentFile() != null) {
                    val parentParentFile = localFile.getParentFile().getParentFile()
                    if (parentParentFile != null) {
                        val refreshEvent = RefreshEvent()
                        refreshEvent.action = RefreshEvent.EventAction.REFRESH
                        refreshEvent.path = parentParentFile.getAbsolutePath()
                        EventBus.getDefault().post(refreshEvent)
                    }
                }
            }
        }
    }

    // Returns true when access to the removable storage still has to be granted first.
    private suspend fun CoroutineScope.moveSafeCheckTask(file: FileItem): Boolean {
        // On API 30 and above this always returns false.
        if (Build.VERSION.SDK_INT < 30) {
            val underRemovableStorage = StorageUtils.isUnderRemovableStorage(file.getAbsolutePath())
            if (underRemovableStorage) {
                val uriFromFilePath = PermissionUI.uriFromPath(file.getAbsolutePath())
                val persisted =
                    FileOps.isPersisted(FileOps.resolvePath(uriFromFilePath))
                if (persisted) {
                    return false
                } else {
                    launch(Dispatchers.Main) {
                        assignPendingAction(this@CommonControlFragment, -5)
                        val controller = getController(this@CommonControlFragment)
                        controller!!.showExplanation(file.getAbsolutePath())
                    }
                    // Returns before the explanation appears, since that is launched on Main and
                    // runs later.
                    return true
                }
            }
        }
        return false
    }

    private fun selectionChangedTask(
        selectedItems: List<FileItem?>?,
        selectedItem: FileItem?,
        single: Ref.BooleanRef,
    ) {
        // A non-null list takes precedence, even when empty; selectedItem is then not checked. The
        // flag is only ever cleared, never set back to true.
        selectedItems?.let { items ->
            if (items.filterNotNull().any {
                    StorageUtils.isStorageRoot(it.getAbsolutePath())
                }) {
                single.element = false
            }
        } ?: selectedItem?.let { item ->
            if (StorageUtils.isStorageRoot(item.getAbsolutePath())) {
                single.element = false
            }
        }
    }

    private fun sortFilesTask(
        selectedItems: List<FileItem?>,
    ): List<FileItem?> {
        val items = selectedItems.toMutableList()
        // The loop below relies on a directory being visited before any entry beneath it, so that
        // entry can be matched against the kept directory.
        items.sortWith(FileUtils.PathLengthComparator())
        val selectedDir = ArrayList<String>()
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next()
            // Drop entries that lie inside a directory already kept, so only
            // the top-level selected entries remain.
            val any = selectedDir.any {
                val path = file?.getAbsolutePath()
                // The added slash stops a sibling sharing a prefix from matching: kept "/sd/a"
                // drops "/sd/a/x" but not "/sd/ab".
                path != null && (path == it || path.startsWith(it.trimEnd('/') + "/"))
            }
            any.let {
                if (it) {
                    iterator.remove()
                    return@let
                }
                // Null entries are never removed and stay in the result.
                if (file != null && file.isDirectory()) {
                    selectedDir.add(file.getAbsolutePath())
                    return@let
                }
            }
        }
        return items
    }
}
