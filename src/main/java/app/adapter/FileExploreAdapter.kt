/*
 * Provides a base list adapter for a file browser screen. It turns MediaItem rows into file
 * objects and opens them according to their type. In openFile, SMB or FTP items go to
 * DownloadService. Every other item is resolved off the main thread into a local or document-URI
 * file, then sent to one of these: APK install, a video, audio or image viewer fed with sibling
 * files from the adapter's items, archive handling, a text viewer or a generic opener. The
 * companion helpers derive a label and a folder icon from a path, and the title helpers write to
 * the host activity's action bar only while the fragment is alive.
 */
package app.adapter

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import app.archive.ArchiveEntry
import app.cache.ImageCache
import app.dialog.ZipHelper
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import app.storage.MediaItem
import app.util.AppSettings
import app.util.FileOpener
import app.util.FileUtil
import app.util.IntentLauncher
import app.util.IoUtils
import app.util.NetworkUtils
import app.util.RatingHelper
import app.util.StorageUtils
import analytics2.Analytics
import analytics2.NewUserFlow
import com.blankj.utilcode.util.FileUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.ChoosePathActivity
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import filemanger.manager.iostudio.manager.service.DownloadService
import filemanger.manager.iostudio.manager.service.TransferSummary
import fragment.FileExploreFragment
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment supplies the coroutine scope, the items list, the menu helper and the activity
 * result handler used below.
 */
abstract class FileExploreAdapter(val fragment: FileExploreFragment) : BaseListAdapter<MediaItem>(), View.OnClickListener,
    View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        /**
         * Returns the folder name when the path sits two levels under an "Android" directory whose
         * parent is a mounted storage root; for example
         * "/storage/emulated/0/Android/data/com.example.app" gives "com.example.app". Any other
         * local path gives an empty string.
         */
        fun getStorageLabel(dirPath: String): String {
            var storageLabel = ""
            if (dirPath.isNotEmpty()) {
                val file = LocalFile(dirPath)
                val parentFile = file.parentFile
                if (parentFile != null) {
                    val grandParent = parentFile.parentFile
                    storageLabel = if ("Android" == grandParent.name && StorageUtils.isStorageRootMounted(grandParent.parent, true)) {
                        file.name
                    } else {
                        ""
                    }
                } else {
                    storageLabel = ""
                }
                // Fallback for content URIs only. It decodes the string, takes the text after the
                // first colon, and keeps a label only when that text begins with Android/data/,
                // with that prefix removed.
                if (storageLabel == "" && dirPath.startsWith("content://")) {
                    val path = Uri.decode(dirPath)
                    val indexStart = path.indexOf(":") + 1
                    // When the colon is the last character, no substring is taken and the label
                    // stays empty.
                    if (indexStart < path.length) {
                        val reducedExtra = path.substring(indexStart)
                        if (reducedExtra.startsWith("Android/data/")) {
                            storageLabel = reducedExtra.replace("Android/data/", "")
                        }
                    }
                }
            }
            return storageLabel
        }

        /**
         * Only direct children of a mounted storage root can get an icon. The names are matched
         * case-sensitively against a fixed set, and "Music" and "Ringtones" share one drawable.
         */
        fun getFolderIconResource(storagePath: String?): Int {
            if (!storagePath.isNullOrEmpty()) {
                val file = LocalFile(storagePath)
                if (!StorageUtils.isStorageRootMounted(file.parent, true)) {
                    return -1
                }
                val name = file.name ?: return -1
                when (name) {
                    "Android" -> return R.drawable.hc
                    "DCIM" -> return R.drawable.hd
                    "Documents" -> return R.drawable.he
                    "Download" -> return R.drawable.hf
                    "Movies" -> return R.drawable.hg
                    "Music", "Ringtones" -> return R.drawable.hh
                    "Pictures" -> return R.drawable.hi
                }
            }
            // -1 covers null, empty, non-root-child and unknown names, so a caller can tell when
            // no special icon applies.
            return -1
        }
    }

    /**
     * Read again on every access; openFile compares against it to choose the analytics category.
     */
    protected val downloadPath: String
        get() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        }

    /**
     * Does a linear scan of the fragment's items, comparing each item's absolutePath2 with this
     * item's name, which is where MediaItem keeps the path (see getFileWithPath).
     */
    protected fun containsFile(fileData: MediaItem): Boolean {
        // TODO :: this leas O(n) complexity, reduce it to O(logn)
        for (fileItem in fragment.items) {
            if (TextUtils.equals(fileItem.absolutePath2, fileData.name)) {
                return true
            }
        }
        return false
    }

    private suspend fun getFileWithPath(item: MediaItem): FileItem {
        if (item.name.startsWith("content://")) {
            val uriDocument = withContext(Dispatchers.IO) {
                UriDocumentFile(item.name).setDisplayName(item.path)
            }
            return uriDocument
        } else if (FileUtil.isRestrictedAndroidDir(item.name)) {
            val uriDocument = withContext(Dispatchers.IO) {
                UriDocumentFile(FileUtil.getDocumentUri(item.name)).setDisplayName(item.path)
            }
            return uriDocument
        } else {
            return LocalFile(item.name)
        }
    }

    protected fun openFile(fileData: MediaItem, view: View? = null) {
        // A LAN file is downloaded to the cache first (a folder per path and date); DownloadService opens it.
        if (NetworkUtils.isSmbOrFtpPath(fileData.name)) {
            // The cache folder is a short hash of the name joined with the size, followed by the
            // item's path as a subfolder. The same name with a different size therefore lands in a
            // different folder.
            val folder = IoUtils.md5ShortHash(fileData.name + "-" + fileData.size) + "/" + fileData.path
            fragment.requireContext().startService(Intent(fragment.requireContext(), DownloadService::class.java)
                .setAction("com.filemamager.action_download_start")
                .putExtra("code", DownloadService.OperationType.FILE_OPEN.ordinal)
                .putParcelableArrayListExtra("fileList", arrayListOf(TransferSummary.TransferItem(fileData.name, fileData.id, folder))))
            return
        }
        // Everything below runs in the fragment's coroutine scope. The storage volume query on IO
        // completes before the file is resolved, and its result is not used here.
        fragment.launch {
            withContext(Dispatchers.IO) {
                StorageUtils.getStorageVolumes()
            }
            val file = getFileWithPath(fileData)
            NewUserFlow.trackNewUserFlow("Operate/Open")
            Analytics.trackEvent(
                if (file.absolutePath2.startsWith(downloadPath)) "DownloadManage" else "StorageFileManage", "OpenClick"
            )
            // A copy of the adapter items, so the sibling lists are built from a fixed list while
            // the loop suspends in getFileWithPath.
            val fileArrayList = items.toMutableList()
            RatingHelper.increaseRateAttempts()
            if (FileUtil.isApk(file.absolutePath2)) {
                fragment.activityResultHandler.installApk(file.absolutePath2)
            } else if (FileUtil.isVideo(file.absolutePath2)) {
                // index is taken as videoList.size just before the tapped file is added. With
                // items [a.mp4, b.txt, c.mp4] and c tapped, one video is already in the list, so
                // index is 1. When no name matches, index stays 0 and the first video opens.
                var index = 0
                val videoList = ArrayList<FileItem>()
                for (fileObject in fileArrayList) {
                    if (FileUtil.isVideo(fileObject.name)) {
                        if (fileObject.name == file.absolutePath2) {
                            index = videoList.size
                        }
                        val tempFile = getFileWithPath(fileObject)
                        videoList.add(tempFile)
                    }
                }
                FileOpener.openFileAtIndex(videoList, index, fragment.requireActivity())
            } else if (FileUtil.isAudio(file.absolutePath2)) {
                // If no audio sibling's name equals the resolved path, item stays null and nothing
                // is opened.
                var item: app.storage.FileItem? = null
                val audioList = ArrayList<app.storage.FileItem>()
                for (fileObject in fileArrayList) {
                    if (FileUtil.isAudio(fileObject.name)) {
                        val tempFile = getFileWithPath(fileObject)
                        val fileItem = app.storage.FileItem(tempFile)
                        if (fileObject.name == file.absolutePath2) {
                            item = fileItem
                        }
                        audioList.add(fileItem)
                    }
                }
                if (item != null) {
                    FileOpener.openMediaWithPlaylist(audioList, item, fragment.requireActivity())
                }
            } else if (FileUtil.isImage(file.absolutePath2)) {
                // Holds the tapped image's position in imageList, computed the same way as the
                // video index.
                var item = 0
                val imageList = ArrayList<app.storage.FileItem>()
                for (fileObject in fileArrayList) {
                    if (FileUtil.isImage(fileObject.name)) {
                        if (fileObject.name == file.absolutePath2) {
                            item = imageList.size
                        }
                        val tempFile = getFileWithPath(fileObject)
                        val fileItem = app.storage.FileItem(tempFile)
                        // The item's size field is passed as the cached last-modified value.
                        fileItem.setCachedLastModified(fileObject.size)
                        imageList.add(fileItem)
                    }
                }
                // Cleared and refilled before openImage so the viewer pages through exactly these
                // siblings, starting at the computed position.
                ImageCache.clear()
                ImageCache.setImages(imageList)
                FileOpener.openImage(file, fragment.requireActivity(), item)
            } else if (FileUtil.isArchive(file.absolutePath2) && !file.absolutePath2.startsWith(FileUtil.getRecycleBinDir().absolutePath)) {
                // A tap on the view with that specific id while zip handling is on goes straight
                // to the path chooser, without the open-method dialog.
                if (view != null && view.id == R.id.wt && AppSettings.isUseZip()) {
                    NewUserFlow.trackNewUserFlow("Operate/Open/success")
                    launchPathChooser(fragment.menuHelper, file)
                } else {
                    // When the dialog is shown, opening stops here. The user's choice changes the
                    // settings read on the next attempt.
                    if (ZipHelper.showOpenMethodDialogIfNeeded(fragment.requireContext())) {
                        return@launch
                    }
                    if (FileUtil.isCompressedFile(file.absolutePath2) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                        NewUserFlow.trackNewUserFlow("Operate/Open/success")
                        launchPathChooser(fragment.menuHelper, file)
                    } else if (FileUtil.isCompressedFile(file.absolutePath2) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                        val intent = Intent("files.fileexplorer.filemanager.action.file_explore")
                        val archivePath = ArchiveEntry.factory.buildArchivePath(file, null, null)
                        intent.putExtra("path", archivePath)
                        fragment.startActivity(intent)
                    } else {
                        FileOpener.openFile(
                            file, FileUtil.getMimeType(file.absolutePath2), fragment.requireActivity(),
                            !FileUtil.isCompressedFile(file.absolutePath2)
                        )
                    }
                }
            } else if (FileUtil.isTextFile(file.absolutePath2) && AppSettings.isUseEditor()) {
                val intent = Intent(fragment.requireContext(), DocViewActivity::class.java)
                // The same "file" extra carries a Parcelable for document URIs and a Serializable
                // for every other file.
                if (file is UriDocumentFile) {
                    intent.putExtra("file", file as Parcelable)
                } else {
                    intent.putExtra("file", file as Serializable)
                }
                fragment.startActivity(intent)
            } else {
                FileOpener.openFile(file, null, fragment.requireActivity())
            }
        }
    }

    protected fun setActionBarTitleFromResource(@StringRes titleRes: Int) {
        setActionBarTitle(fragment.getString(titleRes))
    }

    protected fun setActionBarTitle(title: String?) {
        // Returns early when the fragment is not alive, because requireActivity throws when the
        // fragment is not attached.
        if (!fragment.isAlive) {
            return
        }
        val activity = fragment.requireActivity()
        // Only an AppCompatActivity's support action bar is updated; if it has none, nothing
        // changes.
        if (activity is AppCompatActivity) {
            val actionBar = activity.supportActionBar
            actionBar?.title = title
        }
    }

    fun launchPathChooser(zipHelper: ZipHelper, file: FileItem) {
        // The archive path is stored on the helper before ChoosePathActivity starts, and the
        // activity receives the same path as a one-element list with code 4.
        zipHelper.zipPath = file.absolutePath2
        Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(file.absolutePath2))

        ArrayList<String>().apply {
            add(file.absolutePath2)
            fragment.startActivity(
                IntentLauncher.createInAppIntent(
                    fragment.requireContext(), ChoosePathActivity::class.java
                ).putExtra("code", 4).putStringArrayListExtra("list", this)
            )
        }
    }
}
