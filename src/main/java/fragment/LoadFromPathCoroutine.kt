/*
 * Builds the entry list for one directory path. The recycle bin is handed to the fragment as a
 * whole. Other paths are listed through a local or network FileItem. Restricted Android/data and
 * Android/obb folders get a fallback listing. Children are then filtered for hidden entries and
 * split into folders and files. loadFromPathResultCoroutine sorts both groups on
 * Dispatchers.Default and appends them into the same results list that is returned.
 */
package fragment

import android.net.Uri
import android.os.Build
import app.db.HideDb
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import app.storage.MediaItem
import app.util.AppSettings
import app.util.FileUtil
import app.util.FileOps
import app.util.NetworkUtils
import app.util.StorageUtils
import analytics2.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFromPathCoroutine(path: String?, fragment: FileExploreFragment): List<MediaItem> {
  val results = ArrayList<MediaItem>()
  // A null path yields an empty list, not an error.
  if (path == null) {
    return results
  }

  val isRecycleBin = path == FileUtil.getRecycleBinDir().absolutePath
  if (isRecycleBin) {
    return fragment.loadFilesForPath(path, results)
  }

  val showHidden = AppSettings.isShowHidden()
  // A LAN path ("smb://...") is listed by its registered server's file system.
  val file: FileItem = if (NetworkUtils.isSmbOrFtpPath(path)) NetworkFile.companion.fromPath(path) ?: return results else LocalFile(path)
  var children: Array<FileItem>? = file.listFiles()
  // 处理 Android/data 和 Android/obb 不可直接访问的情况。
  if (children == null && FileUtil.isRestrictedAndroidDir(path)) {
    // Only the two exact primary-storage paths use package directory listing on API 33+, so the
    // same folders on removable storage fall through to the document-provider branches.
    if (Build.VERSION.SDK_INT >= 33 && (path == "/storage/emulated/0/Android/data" || path == "/storage/emulated/0/Android/obb")) {
      children = fragment.listPackageDirs(path)
    } else if (fragment.checkDocumentsUiUpdate()) {
      // Only the dialog is shown here and children stays null, so this call ends up returning an
      // empty list.
      fragment.showHighDocumentDialog()
    } else {
      // Paired with the success event below, this counts attempts against successful provider
      // listings.
      Analytics.logEvent("AndroidDataObbAccessRate", "AccessDataObb")
      val uri: Uri? = FileUtil.getDocumentUri(path)
      if (uri != null) {
        val documentFile = UriDocumentFile(uri)
        children = fragment.convertToFiles(documentFile)
        if (children != null) {
          Analytics.logEvent("AndroidDataObbAccessRate", "AccessDataObbSuccess")
        }
      }
    }
  }

  if (children == null) return results

  // Lazy, so the removable storage lookup runs only when a missing folder reaches the path
  // comparisons, because && short-circuits after exists().
  val rootPath = lazy { getStorageRoot() } // 存储根路径，仅在需要时获取
  val fileItems = ArrayList<MediaItem>()
  val specialItems = ArrayList<MediaItem>()
  for (item in children) {
    if (!showHidden && item.name.startsWith(".")) continue

    // 检查是否在隐藏列表中
    if (HideDb.getInstance().matchesHidden(item.absolutePath2, true)) continue

    if (item.isFile) {
      // In this intent mode files are dropped, so only folders are listed.
      if (fragment.intentCode == 6) continue

      var length = item.length()
      // 长度为 0 时，通过路径重新获取文件大小
      if (length == 0L) {
        // Non-local items are always re-measured when they report 0. Local items are re-measured
        // only off primary storage or with a null path, so an empty file on primary storage stays
        // at 0.
        if (item !is LocalFile) {
          length = FileOps.getFileSize(item.absolutePath2)
        } else if (item.absolutePath2 == null || !StorageUtils.isPrimaryPath(item.absolutePath2)) {
          length = FileOps.getFileSize(item.absolutePath2)
        }
      }

      fileItems.add(MediaItem(length, item.lastModified(), item.absolutePath2, item.name, false))
      continue
    }

    if (!item.exists() && path != "/storage/emulated/0/Android/data"
      && path != "/storage/emulated/0/Android/obb"
      && path != "${rootPath.value}/Android/data"
      && path != "${rootPath.value}/Android/obb"
    ) {
      // 文件夹不存在时跳过，Android/data 和 Android/obb 目录除外
      continue
    }
    // 创建文件夹 MediaItem
    val folderItem = MediaItem(0, item.lastModified(), item.absolutePath2, item.name, true, -1)
    specialItems.add(folderItem)
  }

  // The helper fills results in place and its Boolean return is ignored; results is read only
  // after this call finishes.
  withContext(Dispatchers.Default) { loadFromPathResultCoroutine(path, fragment, specialItems, results, fileItems) }

  return results
}

private fun getStorageRoot(): String {
  return StorageUtils.findRemovableStoragePath()
}
