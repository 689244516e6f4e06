/*
 * Starts a copy or move job off the main thread: it logs a start event by kind, then tries to
 * finish a move by renaming each source into the target. Sources renamed this way are removed from
 * urlList, refreshed and media-scanned. If every rename works, the job ends here with a success
 * toast and removeTask. Otherwise the remaining sources go to StartMyActionMoveCoroutine on the
 * main thread for a full copy.
 */
package filemanger.manager.iostudio.manager.service

import analytics2.Analytics
import android.os.Build
import android.os.Environment
import task.TaskQueue
import event.RefreshEvent
import app.model.FileItem
import app.model.LocalFile
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import app.util.FileUtil
import app.util.MediaScanUtils
import app.util.FileUtils as PathUtils
import app.util.RatingHelper
import app.util.StorageUtils

internal class StartMyActionCoroutine(
    private val mode: Int,
    private val target: String,
    private val urlList: ArrayList<String>?,
    private val service: CopyService
) {
    private fun newFileList(): ArrayList<FileItem> {
        return ArrayList<FileItem>()
    }

    suspend fun run(scope: CoroutineScope) {
        val safeDir = FileUtil.safeFolderDir

        // Mode 2 is logged as a move, split into safe-folder, cut (TaskQueue pending) and plain
        // move; other modes are logged as copy-here or copy.
        if (mode == 2) {
            if (target.startsWith(safeDir)) {
                Analytics.trackEvent("MovetoSafeFolderRate", "MoveStart")
            } else if (TaskQueue.isPending()) {
                Analytics.trackEvent("CutRate", "CutStart")
                Analytics.logEvent("Operate/cut")
            } else {
                Analytics.trackEvent("MoveRate", "MoveStart")
                Analytics.logEvent("Operate/Move")
            }
        } else {
            if (TaskQueue.isPending()) {
                Analytics.trackEvent("CopyhereRate", "CopyhereStart")
                Analytics.logEvent("Operate/Copyhere")
            } else {
                Analytics.trackEvent("CopyRate", "CopyStart")
                Analytics.logEvent("Operate/Copy")
            }
        }
        // a move within the same storage is done by renaming the files directly
        if (mode == 2 && !target.startsWith(safeDir) && urlList != null && urlList.size > 0 &&
            !urlList[0].startsWith(safeDir) && (StorageUtils.isPrimaryPath(target) && StorageUtils.isPrimaryPath(urlList[0]) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() && StorageUtils.isLocalPath(target) && StorageUtils.isLocalPath(urlList[0]))
        ) {
            // Renaming applies only to moves that neither start nor end in the safe folder, where
            // target and first source are both on primary storage or, on API 30+ with all-files
            // access, both local.
            val arrayList = ArrayList<String>()
            // The list is created only when the first rename succeeds.
            val allFileItems = lazy { newFileList() }
            val iterator = urlList.iterator()
            var result = true

            while (iterator.hasNext()) {
                val sourcePath = iterator.next()
                val file = File(sourcePath)
                val destFile = File(target, file.getName())
                // An existing destination or a failed rename leaves the source in urlList and
                // marks the job as not fully done; later sources are still tried.
                if (destFile.exists() || !file.renameTo(destFile)) {
                    result = false
                    continue
                }
                // Each rename adds three scan paths: the source's directory, the new file and the
                // old path.
                val sourceDir = PathUtils.getDirNameWithoutSlash(sourcePath)
                arrayList.add(sourceDir)
                arrayList.add(destFile.getAbsolutePath())
                arrayList.add(sourcePath)
                allFileItems.value.add(LocalFile(destFile))
                allFileItems.value.add(LocalFile(sourcePath))
                // Removing the source from urlList changes the list later passed to
                // StartMyActionMoveCoroutine, so only sources that were not renamed get copied.
                // Example: a.txt renames, but b already exists in the target, so only b continues.
                iterator.remove()
            }

            if (arrayList.size > 0) {
                val refreshEvent = RefreshEvent()
                refreshEvent.path = target
                refreshEvent.action = RefreshEvent.EventAction.MOVE
                refreshEvent.actionFiles = allFileItems.value
                EventBus.getDefault().post(refreshEvent)
                MediaScanUtils.scanPaths(arrayList)
            }
            if (result) {
                service.sendSuccessToast(target)
                // With a null id, only the empty-sessions check runs, which stops the service if
                // no other task is registered.
                service.removeTask(null)
                RatingHelper.increaseRateAttempts()
                if (mode == 2) {
                    if (TaskQueue.isPending()) {
                        Analytics.logEvent("Operate/cut/success")
                    } else {
                        Analytics.logEvent("Operate/Move/success")
                    }
                } else {
                    if (TaskQueue.isPending()) {
                        Analytics.logEvent("Operate/Copyhere/success")
                    } else {
                        Analytics.logEvent("Operate/Copy/success")
                    }
                }
                if (TaskQueue.isPending()) {
                    TaskQueue.clear()
                }
                return
            }
        }
        // Reached when renaming did not apply or left sources behind; the next step runs on the
        // main thread.
        scope.launch(Dispatchers.Main) { StartMyActionMoveCoroutine(service, mode, urlList, target).run() }
    }
}
