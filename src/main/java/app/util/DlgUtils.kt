/*
 * Builds and shows the file properties dialog for a URI, a single file item or a selection, plus a
 * feedback dialog and helpers that show or dismiss dialogs only while their activity is alive.
 * Each properties path inflates the same layout and shows the dialog at once. Background work then
 * fills the size, date, duration, resolution and permission rows and posts back to the main
 * thread, so those rows update after the dialog appears. The feedback path runs from
 * showFeedbackFromPage to showRenameDialog, whose callback calls sendFeedback; that gathers device
 * details and the newest log file into a share intent. The object holds no mutable state, and
 * every widget reference is captured per call.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import analytics2.NewUserFlow
import analytics2.VoteManager
import app.archive.ArchiveEntry
import org.greenrobot.eventbus.EventBus
import com.blankj.utilcode.util.FileUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.db.HideDb
import app.dialog2.MultiOptionDialog
import androidx.documentfile.provider.DocumentFile as DocumentFileCompat
import event.FinishActivityEvent
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.MemoryUtils
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import app.recyclebin.RecycleBin
import java.io.File
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DlgUtils {
    /** Java callers reach the object as DlgUtils.instance. */
    @JvmField
    val instance: DlgUtils = this

    /**
     * Runs on a background thread, started from showMultiProperties. Sums sizes with
     * FileUtil.getTotalSize over the file list when FileOpener.isAllImages returns true, otherwise
     * with FileOpener.totalLength, then posts the text update to the main thread.
     */
    private fun showSizeAsync(apps: List<FileItem?>, view: View) {
        val totalSize = if (FileOpener.isAllImages(apps)) FileUtil.getTotalSize(
            FileOpener.toFileList(apps)
        ) else FileOpener.totalLength(apps)
        MyApplication.getInstance().runOnMainThread {
            showSizeText(view, totalSize)
        }
    }

    /**
     * Hides the wk progress row and writes the formatted size followed by the exact byte count, so
     * 1536 bytes shows the FileUtil.formatFileSize text and then (1,536 bytes). The outer format
     * uses the app locale, while the byte count is always grouped with Locale.US separators.
     */
    private fun showSizeText(view: View, size: Long) {
        view.findViewById<View>(R.id.wk).visibility = View.GONE
        val sizeView = view.findViewById<TextView>(R.id.a6e)
        sizeView.text = String.format(
            MyApplication.getInstance().locale,
            "%s (%s bytes)",
            FileUtil.formatFileSize(size),
            NumberFormat.getNumberInstance(Locale.US).format(size)
        )
    }

    /**
     * Shows properties when only a URI is known. Name and path come from the decoded URI string,
     * so an encoded a%20b shows as a b. The media kind comes from the path's extension through
     * MediaStoreHelper, and one loader runs on a background thread: loadImageProperties for
     * images, loadContentProperties for audio, loadDocumentProperties for everything else. The
     * dialog appears before the loader finishes, so size and date first show the wk progress row.
     */
    @JvmStatic
    fun showUriProperties(context: Context, uri: Uri?) {
        if (uri == null) return
        val view = LayoutInflater.from(context).inflate(R.layout.en, null, false)
        var path = Uri.decode(uri.toString())
        var fileName = FileUtils.getFileName(path)
        val nameView = view.findViewById<TextView>(R.id.a6b)
        nameView.text = fileName
        val pathView = view.findViewById<TextView>(R.id.a6a)
        pathView.text = path

        // Copies the displayed decoded path, not the raw URI. The uh row, which opens the file
        // location in showSingleProperty, and the vf row are hidden for every URI.
        view.findViewById<View>(R.id.ij).setOnClickListener { v -> copyTextToClipboard(pathView, v) }
        view.findViewById<View>(R.id.uh).visibility = View.GONE
        view.findViewById<View>(R.id.vf).visibility = View.GONE
        // A name starting with a dot gets string w1 and any other name gets string nf; with no
        // name the whole n8 row is hidden.
        if (fileName == null) {
            view.findViewById<View>(R.id.n8).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.a69)
                .setText(if (fileName.startsWith(".")) R.string.w1 else R.string.nf)
        }
        val contentResolver = context.contentResolver
        view.findViewById<View>(R.id.wk).visibility = View.VISIBLE
        val tvSize = view.findViewById<TextView>(R.id.a6e)
        val tvModified = view.findViewById<TextView>(R.id.a67)

        // Image URIs show the y7 row and hide pv, audio URIs do the reverse, and anything else
        // hides both.
        if (MediaStoreHelper.isImageFile(path)) {
            view.findViewById<View>(R.id.pv).visibility = View.GONE
            view.findViewById<View>(R.id.y7).visibility = View.VISIBLE
            val tvResolution = view.findViewById<TextView>(R.id.a6d)
            MyApplication.getInstance().runOnBackground {
                loadImageProperties(contentResolver, uri, view, tvSize, path, tvModified, context, tvResolution)
            }
        } else if (MediaStoreHelper.isAudioFile(path)) {
            view.findViewById<View>(R.id.y7).visibility = View.GONE
            view.findViewById<View>(R.id.pv).visibility = View.VISIBLE
            val tvDuration = view.findViewById<TextView>(R.id.a6_)
            MyApplication.getInstance().runOnBackground {
                loadContentProperties(context, uri, contentResolver, view, tvSize, path, tvModified, tvDuration)
            }
        } else {
            view.findViewById<View>(R.id.y7).visibility = View.GONE
            view.findViewById<View>(R.id.pv).visibility = View.GONE
            MyApplication.getInstance().runOnBackground {
                loadDocumentProperties(contentResolver, uri, view, tvSize, tvModified, context)
            }
        }

        // Shown through show, which skips the dialog unless its context leads to a live activity;
        // the loader started above runs either way.
        val dialog = MultiOptionDialog(context)
            .setTitleRes(R.string.pw)
            .setCustomView(view)
            .setPositiveButton(getStringRes(R.string.o8))
        show(dialog)
        NewUserFlow.trackNewUserFlow("Operate/Properties/success")
    }

    /**
     * Shows properties for one FileItem. Each row that needs I/O (folder contents, size, date,
     * duration, resolution, permissions) is filled by its own GlobalScope coroutine that reads on
     * Dispatchers.IO and writes on Main. These coroutines are not tied to the dialog, so they run
     * to the end even after it closes. ignoreHiddenInDialog only affects the folder contents
     * count, and sourcePage is only sent to analytics when the copy or open-location buttons are
     * clicked.
     */
    @JvmStatic
    fun showSingleProperty(context: Context, f: FileItem?, sourcePage: String?, ignoreHiddenInDialog: Boolean = false) {
        if (f == null) return
        // Recycle-bin items are detected by path prefix. They show their original path and never
        // get the open-location action.
        val isRecycledFile = f.absolutePath.startsWith(FileUtil.getRecycleBinDir().absolutePath)
        val view = LayoutInflater.from(context).inflate(R.layout.en, null, false)
        val dialogBuilder = MultiOptionDialog(context)
            .setTitleRes(R.string.pw)
            .setCustomView(view)
            .setPositiveButton(getStringRes(R.string.o8))

        if (f.isDirectory) {
            view.findViewById<TextView>(R.id.a68).setText(R.string.i3)
            view.findViewById<View>(R.id.i1).visibility = View.VISIBLE
            val tvContents = view.findViewById<TextView>(R.id.a66)
            // Cloud folders take the child count from the entry's sortOrder, or 0 when the entry
            // is null. Counts of 0 or 1 use string f, larger counts use string h with the number.
            if (f is CloudFile) {
                val totalContents = f.getEntry()?.sortOrder ?: 0
                tvContents.text = MyApplication.getInstance().getString(
                    if (totalContents <= 1) R.string.f else R.string.h,
                    totalContents
                )
            } else if (f is NetworkFile) {
                // An index of -1 on the network file is shown as 0 contents.
                val children = f.lanFile.index
                val totalContents = if (children == -1) 0 else children
                tvContents.text = MyApplication.getInstance().getString(
                    if (totalContents <= 1) R.string.f else R.string.h,
                    totalContents
                )
            } else {
                // Other folders are listed on the IO dispatcher. If listing returns null and the
                // path is one of FileUtil's restricted Android folders, the listing is retried
                // through its document URI. When no listing is obtained at all, the contents text
                // is left as inflated.
                GlobalScope.launch(Dispatchers.IO) {
                    var children: Array<FileItem>? = f.listFiles()
                    if (children == null && FileUtil.isRestrictedAndroidDir(f.absolutePath)) {
                        val uri =
                            FileUtil.getDocumentUri(f.absolutePath)
                        if (uri != null) {
                            children = UriDocumentFile(uri).listFiles()
                        }
                    }
                    var filesCount = 0
                    var foldersCount = 0
                    if (children != null) {
                        for (file in children) {
                            // Dot-named children count only when AppSettings shows hidden files,
                            // and paths marked in HideDb count only when ignoreHiddenInDialog is
                            // true. The rest are split into files and folders: 3 files, 2 folders
                            // and one .nomedia, with hidden files not shown, give string eo
                            // formatted with 3 and 2.
                            if (!AppSettings.isShowHidden() && file.name.startsWith(".")) {
                                continue
                            }
                            if (!ignoreHiddenInDialog && HideDb.getInstance().isPathHidden(file.absolutePath)) {
                                continue
                            }
                            if (file.isDirectory) {
                                foldersCount++
                            } else {
                                filesCount++
                            }
                        }
                        withContext(Dispatchers.Main) {
                            tvContents.text = context.getString(R.string.eo, filesCount, foldersCount)
                        }
                    }
                }
            }
        }
        // An empty name falls back to the last segment of the absolute path.
        val title = f.name
        val fileName = if (TextUtils.isEmpty(title)) FileUtils.getFileName(f.absolutePath) else title
        view.findViewById<TextView>(R.id.a6b).text = fileName
        // Items under FileUtil.safeFolderDir hide the qj row.
        if (f.absolutePath.startsWith(FileUtil.safeFolderDir)) {
            view.findViewById<View>(R.id.qj).visibility = View.GONE
        }
        val tvPath = view.findViewById<TextView>(R.id.a6a)
        if (isRecycledFile) {
            val parentPath = RecycleBin.getInstance().toOriginalPath(f.absolutePath)
            tvPath.text = File(parentPath).absolutePath
        } else if (FileUtil.isScopedStorageUri(f.absolutePath)) {
            tvPath.text = FileUtil.getPathFromDocumentUri(f.absolutePath)
        } else if (f.absolutePath.startsWith("content")) {
            val uri = Uri.parse(f.absolutePath)
            val documentFile = DocumentFileCompat.fromTreeUri(MyApplication.getInstance(), uri)!!
            val rootPath = documentFile.uri.path
            val filePath = Uri.parse(f.absolutePath).path
            var usbPath = filePath!!.substring(rootPath!!.length)
            usbPath = if (!usbPath.startsWith("/")) {
                "/$usbPath"
            } else {
                usbPath
            }
            tvPath.text = "Usb:$usbPath"
        } else if (f is CloudFile) {
            val e = f.entry
            val account = e?.account
            var name = account?.name
            if (account?.name == null) {
                name = ""
            }
            tvPath.text = "cloud://$name${f.path}"
        } else if (f is NetworkFile) {
            tvPath.text = StringBuilder().apply {
                append("smb://")
                append(f.lanFile.fileSystem.host)
                append(":")
                append(f.lanFile.fileSystem.port)
                append(f.path)
            }.toString()
        } else if (f is ArchiveEntry){
            // The archive's source is resolved like the outer cases: a LocalFile by its absolute
            // path, a scoped-storage URI through FileUtil, anything else as a tree URI with the
            // root part cut off. The source path and entry name are then joined with a fixed
            // separator.
            val source = f.origin
            val path: String = if(source is LocalFile) {
                source.absolutePath
            } else if (FileUtil.isScopedStorageUri(source.absolutePath)) {
                FileUtil.getPathFromDocumentUri(source.absolutePath)
            } else {
                val uri = Uri.parse(source.absolutePath)
                val documentFile = DocumentFileCompat.fromTreeUri(MyApplication.getInstance(), uri)!!
                val rootPath = documentFile.uri.path
                val filePath = Uri.parse(source.absolutePath).path
                val usbPath = filePath!!.substring(rootPath!!.length)
                if (usbPath.startsWith("/"))  usbPath else "/$usbPath"
            }
            tvPath.text = "archive://$path@^_^&${f.entryName}"
        } else {
            tvPath.text = f.absolutePath
        }

        val tvSize = view.findViewById<TextView>(R.id.a6e)
        // Cloud and network items use the length already on the item, read on the main thread.
        // Folders, including cloud entries flagged isFolder, show N/A.
        if (f is CloudFile || f is NetworkFile) {
            if (f.isDirectory || f is CloudFile && f.entry?.isFolder == true) {
                tvSize.text = "N/A"
            } else {
                tvSize.text = String.format(
                    MyApplication.getInstance().locale,
                    "%s (%s bytes)",
                    FileUtil.formatFileSize(f.length()),
                    NumberFormat.getNumberInstance(Locale.US).format(f.length())
                )
            }
        } else {
            // Other items show the wk progress row until the size is computed on IO; http and
            // https paths still compute a size but display N/A.
            view.findViewById<View>(R.id.wk).visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.IO) {
                val tv = view
                // A size of 0 from FileOpener gets a second attempt through FileOps.getFileSize
                // on the same path.
                var size = FileOpener.getFileSize(f)
                if(size == 0L) {
                    if (f !is CloudFile && f !is NetworkFile) {
                        size = FileOps.getFileSize(f.absolutePath)
                    }
                }
                // Hide progress bar
                launch(Dispatchers.Main) {
                    tv.findViewById<View>(R.id.wk).visibility = View.GONE
                    val sizeStr = if (f.absolutePath.startsWith("http://") || f.absolutePath.startsWith("https://")) {
                        "N/A"
                    } else {
                        String.format(
                            MyApplication.getInstance().locale,
                            "%s (%s bytes)",
                            FileUtil.formatFileSize(size),
                            NumberFormat.getNumberInstance(Locale.US).format(size)
                        )
                    }
                    tvSize.text = sizeStr
                }
            }
        }

        // The modification time is read on IO. Shared cloud entries, http and https paths and a
        // lastModified of -1 show N/A; everything else uses the default date-time format.
        GlobalScope.launch(Dispatchers.IO) {
            val y = f.lastModified()
            launch(Dispatchers.Main) {
                val tvModifiedDate = view.findViewById<TextView>(R.id.a67)
                val dateString = if (f is CloudFile && f.entry?.isShared == true) {
                    "N/A"
                } else if (f.absolutePath.startsWith("http://") || f.absolutePath.startsWith("https://") ||
                    f.lastModified() == -1L
                ) {
                    "N/A"
                } else {
                    DateFormat.getDateTimeInstance().format(Date(y))
                }
                tvModifiedDate.text = dateString
            }
        }

        // Videos and APKs get a duration row. MediaStoreHelper receives a source chosen by item
        // type: the cloud thumbnail URL, the network path override, the archive alias or the
        // absolute path. When that source is null the pv row is not touched.
        if (FileUtil.isVideo(f.absolutePath)
            || FileUtil.isApk(f.absolutePath)
        ) {
            val tvDuration = view.findViewById<TextView>(R.id.a6_)
            val path = when (f) {
                is CloudFile -> f.entry?.thumbnailUrl
                is NetworkFile -> f.pathOverride
                is ArchiveEntry -> f.alias
                else -> f.absolutePath
            }
            if (path != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    view.findViewById<View>(R.id.pv).visibility = View.VISIBLE
                    val duration = withContext(Dispatchers.IO) {
                        MediaStoreHelper.getDuration(path)
                    }
                    if(tvDuration.context != null) {
                        val dur = CommonUtils.formatDuration(duration)
                        tvDuration.text = dur
                    }
                }
            }
        }

        // Videos and images get a resolution row, filled from getImageResolution for images and
        // getVideoResolution otherwise; an empty result shows string v4.
        if (FileUtil.isVideo(f.absolutePath)
            || FileUtil.isImage(f.absolutePath)
        ) {
            val tvResolution = view.findViewById<TextView>(R.id.a6d)
            val path = when (f) {
                is CloudFile -> f.entry?.thumbnailUrl
                is NetworkFile -> f.pathOverride
                is ArchiveEntry -> f.alias
                else ->  f.absolutePath
            }
            if (path != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    view.findViewById<View>(R.id.y7).visibility = View.VISIBLE
                    val result: String = withContext(Dispatchers.IO) {
                        if (FileUtil.isImage(f.absolutePath)) {
                            MediaStoreHelper.getImageResolution(path)
                        } else {
                            MediaStoreHelper.getVideoResolution(path)
                        }
                    }
                    if(tvResolution.context != null)
                        tvResolution.text = if (TextUtils.isEmpty(result)) tvResolution.context.getString(R.string.v4) else result
                }
            }
        }
        view.findViewById<View>(R.id.ij).setOnClickListener { v -> copyPathToClipboard(sourcePage, tvPath, v) }
        // The uh row is hidden for folders, recycled files, content URIs that are not
        // scoped-storage URIs, web URLs and cloud or network items. For every other item it opens
        // the parent of the displayed path.
        if (f.isDirectory || isRecycledFile) {
            view.findViewById<View>(R.id.uh).visibility = View.GONE
        } else {
            if (f.absolutePath.startsWith("content://")
                && !FileUtil.isScopedStorageUri(f.absolutePath)
            ) {
                view.findViewById<View>(R.id.uh).visibility = View.GONE
            } else if (f.absolutePath.startsWith("http://")
                || f.absolutePath.startsWith("https://")
            ) {
                view.findViewById<View>(R.id.uh).visibility = View.GONE
            } else if (f is CloudFile || f is NetworkFile) {
                view.findViewById<View>(R.id.uh).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.uh).setOnClickListener { v ->
                    openFileLocation(
                        sourcePage,
                        tvPath,
                        dialogBuilder,
                        v
                    )
                }
            }
        }

        // Dot-prefixed names get string w1, others string nf.
        view.findViewById<TextView>(R.id.a69)
            .setText(if (f.name.startsWith(".")) R.string.w1 else R.string.nf)

        // Read and write access gives q6 and vz joined by a space, write only gives q6, read only
        // gives vz, and neither gives v4. Web URLs hide the vf row instead of being checked.
        val tvPermission = view.findViewById<TextView>(R.id.a6c)
        if (f.absolutePath.startsWith("http://") || f.absolutePath.startsWith("https://")) {
            view.findViewById<View>(R.id.vf).visibility = View.GONE
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                val canRead = f.canRead()
                val canWrite = f.canWrite()
                withContext(Dispatchers.Main) {
                    if (canRead && canWrite) {
                        tvPermission.text = "${MyApplication.getInstance().getStringById(R.string.q6)} ${MyApplication.getInstance().getStringById(R.string.vz)}"
                    } else if (canWrite) {
                        tvPermission.setText(R.string.q6)
                    } else if (canRead) {
                        tvPermission.setText(R.string.vz)
                    } else {
                        tvPermission.setText(R.string.v4)
                    }
                }
            }
        }

        // The dialog is shown after every coroutine has been launched. Their results are posted
        // through Dispatchers.Main, so when this runs on the main thread the rows change after the
        // call returns.
        show(dialogBuilder)
        NewUserFlow.trackNewUserFlow("Operate/Properties/success")
    }

    /**
     * Puts the view's text on the clipboard as both label and content, then shows the ev toast.
     */
    private fun copyTextToClipboard(tv: TextView, v: View) {
        val cm = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(tv.text, tv.text))
        ToastUtils2.show(R.string.ev)
    }

    /**
     * Runs on a background thread. Decodes the whole image through MediaStore just to read its
     * width and height, then queries _size and date_modified from the URI. An exception keeps
     * whatever was read before it: the query comes after the decode, so a failed decode leaves
     * dimensions null and size and time at 0. The results go to showImageProperties on the main
     * thread.
     */
    private fun loadImageProperties(
        contentResolver: ContentResolver,
        uri: Uri,
        view: View,
        tvSize: TextView,
        path: String?,
        dateTextView: TextView,
        context: Context,
        dimenView: TextView
    ) {
        var dimensions: String? = null
        var size: Long = 0
        var time: Long = 0
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            dimensions = "${bitmap.width} x ${bitmap.height}"

            val cursor = contentResolver.query(uri,
                arrayOf("_size", "date_modified"), null,
                null, null)
            // A column missing from the cursor gives index -1 and keeps the default 0; a null or
            // empty cursor keeps both defaults.
            if(cursor != null && cursor.moveToFirst()) {
                val sizeColumn = cursor.getColumnIndex("_size")
                if(sizeColumn >= 0) {
                    size = cursor.getLong(sizeColumn)
                }

                val timeColumn = cursor.getColumnIndex("date_modified")
                if(timeColumn >= 0) {
                    time = cursor.getLong(timeColumn)
                }
            }
            IoUtils.closeQuietly(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val finalDimensions = dimensions
        val finalSize = size
        val finalTime = time
        MyApplication.getInstance().runOnMainThread {
            showImageProperties(
                view,
                tvSize,
                path,
                finalSize,
                dateTextView,
                finalTime,
                context,
                dimenView,
                finalDimensions
            )
        }

    }

    /**
     * Size and dimensions show N/A for http and https paths. Otherwise the size uses the same
     * format as showSizeText and missing dimensions show string v4. The path must be non-null.
     */
    private fun showImageProperties(
        view: View,
        tvSize: TextView,
        path: String?,
        size: Long,
        dateTextView: TextView,
        time: Long,
        context: Context,
        dimenView: TextView,
        dimensions: String?) {

        // 隐藏进度条
        view.findViewById<View>(R.id.wk).visibility = View.GONE
        val sizeStr = if (path!!.startsWith("http://") || path.startsWith("https://")) {
            "N/A"
        } else {
            String.format(
                MyApplication.getInstance().locale,
                "%s (%s bytes)",
                FileUtil.formatFileSize(size),
                NumberFormat.getNumberInstance(Locale.US).format(size)
            )
        }
        tvSize.text = sizeStr
        // A time of 0 means nothing was read and shows string v4. Any other value is in seconds
        // and goes to Date as milliseconds.
        dateTextView.text = if (time == 0L) context.getString(R.string.v4) else DateFormat.getDateTimeInstance().format(Date(time * 1000))
        val dimensionRes = if (path.startsWith("http://") || path.startsWith("https://")) {
            "N/A"
        } else dimensions ?: context.getString(R.string.v4)
        dimenView.text = dimensionRes
    }

    /**
     * Runs on a background thread for audio URIs. Reads the duration through MediaStoreHelper
     * first, then size and time with the same query and defaults as loadImageProperties. All three
     * go to showContentProperties on the main thread.
     */
    private fun loadContentProperties(
        context: Context,
        uri: Uri,
        contentResolver: ContentResolver,
        view: View,
        tvSize: TextView,
        path: String?,
        dateTextView: TextView,
        durationView: TextView
    ) {
        val duration: Long = MediaStoreHelper.getDurationFromUri(context, uri)
        var size: Long = 0
        var time: Long = 0
        try {
            val cursor = contentResolver.query(uri, arrayOf("_size", "date_modified"), null,
                null, null)
            if(cursor != null && cursor.moveToFirst()) {
                val sizeColumn = cursor.getColumnIndex("_size")
                if(sizeColumn >= 0) {
                    size = cursor.getLong(sizeColumn)
                }
                val timeColumn = cursor.getColumnIndex("date_modified")
                if(timeColumn >= 0) {
                    time = cursor.getLong(timeColumn)
                }
            }
            IoUtils.closeQuietly(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val finalSize = size
        val finalTime = time
        MyApplication.getInstance().runOnMainThread {
            showContentProperties(
                view,
                tvSize,
                path,
                finalSize,
                dateTextView,
                finalTime,
                context,
                durationView,
                duration
            )
        }

    }

    /**
     * For http and https paths the size shows N/A and the pv duration row is hidden. Otherwise the
     * duration is formatted by CommonUtils.formatDuration.
     */
    private fun showContentProperties(
        view: View,
        tvSize: TextView,
        path: String?,
        size: Long,
        dateTextView: TextView,
        time: Long,
        context: Context,
        durationView: TextView,
        duration: Long
    ) {
        view.findViewById<View>(R.id.wk).visibility = View.GONE
        tvSize.text = if (path!!.startsWith("http://") || path.startsWith("https://")) {
            "N/A"
        } else {
            String.format(
                MyApplication.getInstance().locale,
                "%s (%s bytes)",
                FileUtil.formatFileSize(size),
                NumberFormat.getNumberInstance(Locale.US).format(size)
            )
        }
        dateTextView.text = if (time == 0L) context.getString(R.string.v4) else DateFormat.getDateTimeInstance().format(Date(time * 1000))
        if (path.startsWith("http://") || path.startsWith("https://")) {
            view.findViewById<View>(R.id.pv).visibility = View.GONE
        } else durationView.text = CommonUtils.formatDuration(duration)
    }

    /**
     * Used for URIs that are neither image nor audio. Only size and date are queried, with the
     * same missing-column and exception handling as the media loaders.
     */
    private fun loadDocumentProperties(
        contentResolver: ContentResolver,
        uri: Uri,
        view: View,
        tvSize: TextView,
        dateTextView: TextView,
        context: Context
    ) {
        var size: Long = 0
        var time: Long = 0
        try {
            val cursor = contentResolver.query(uri,
                arrayOf("_size", "date_modified"), null,
                null, null)
            if(cursor != null && cursor.moveToFirst()) {
                val sizeColumn = cursor.getColumnIndex("_size")
                if(sizeColumn >= 0) {
                    size = cursor.getLong(sizeColumn)
                }
                val timeColumn = cursor.getColumnIndex("date_modified")
                if(timeColumn >= 0) {
                    time = cursor.getLong(timeColumn)
                }
            }
            IoUtils.closeQuietly(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val finalSize2 = size
        val finalTime3 = time
        MyApplication.getInstance().runOnMainThread {
            showDocumentProperties(
                view,
                tvSize,
                finalSize2,
                dateTextView,
                finalTime3,
                context
            )
        }

    }

    /**
     * Unlike the media variants this takes no path, so the size is always formatted, with no N/A
     * case.
     */
    private fun showDocumentProperties(
        view: View,
        tvSize: TextView,
        size: Long,
        dateTextView: TextView,
        time: Long,
        context: Context
    ) {
        view.findViewById<View>(R.id.wk).visibility = View.GONE
        val sizeStr = String.format(
            MyApplication.getInstance().locale,
            "%s (%s bytes)",
            FileUtil.formatFileSize(size),
            NumberFormat.getNumberInstance(Locale.US).format(size)
        )
        tvSize.text = sizeStr
        dateTextView.text = if (time == 0L) context.getString(R.string.v4) else DateFormat.getDateTimeInstance().format(Date(time * 1000))
    }

    /**
     * Same as copyTextToClipboard, plus a click event tagged with the source page.
     */
    private fun copyPathToClipboard(sourcePage: String?, pathView: TextView, v: View) {
        VoteManager.trackSourceClick(sourcePage, "Properties_copypath")
        val cm = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(pathView.text, pathView.text))
        ToastUtils2.show(R.string.ev)
    }

    /**
     * Opens the file explorer at the parent folder of the displayed path, as FileUtils.getDirName
     * derives it. A FinishActivityEvent with finish set to true is posted on the default EventBus
     * first. Then the properties dialog is dismissed and the new activity is started from the
     * button's context.
     */
    private fun openFileLocation(
        sourcePage: String?,
        pathView: TextView,
        dialog: Dialog,
        v: View) {
        VoteManager.trackSourceClick(sourcePage, "Properties_openfilelocation")
        val parentPath = FileUtils.getDirName(pathView.text.toString())
        val intent = Intent(v.context, FileExploreActivity::class.java)
        intent.putExtra("path", parentPath)
        val event = FinishActivityEvent()
        event.finish = true
        EventBus.getDefault().post(event)
        dismiss(dialog)
        v.context.startActivity(intent)
    }

    /**
     * Public entry point used by RenameDialogCallback; it only forwards to the asynchronous
     * sender.
     */
    fun sendFeedback(activity: Activity, feedback: String?, src: String?, action: String?) {
        sendFeedbackAsync(activity, feedback, src, action)
    }

    // 递归查找 Activity
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        // Unwraps android.view.ContextThemeWrapper layers until an Activity turns up. A null
        // context or any other wrapper type ends the search with null, and the show and dismiss
        // helpers then do nothing.
        if (context is Activity) return context
        if (context is ContextThemeWrapper) return findActivity(context.baseContext)
        return null
    }

    /**
     * Dismisses only a showing dialog whose activity is found and is neither finishing nor
     * destroyed; otherwise the call does nothing.
     */
    @JvmStatic
    fun dismissSafely(dialog: Dialog?) {
        if (dialog == null) return
        val activity = findActivity(dialog.context)
        if (activity != null && !activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Shows the dialog only when it is not already showing and its activity is found, not
     * finishing and not destroyed, so calling this twice shows it once.
     */
    @JvmStatic
    fun showSafely(dialog: Dialog?) {
        if (dialog == null) return
        val activity = findActivity(dialog.context)

        if (dialog.isShowing) return
        if (activity == null) return
        if (activity.isFinishing) return

        if (!activity.isDestroyed) {
            dialog.show()
        }
    }

    /**
     * Reads the newest log file on IO, then builds a plain-text report on Main. The report holds
     * the typed feedback followed by blank lines when it is not empty, a fixed app label with
     * build identifiers and the source line if one is given. Model, OS release, ABIs, screen size
     * and density, memory figures, storage permission and the short time-zone name follow.
     */
    private fun sendFeedbackAsync(activity: Activity, feedback: String?, src: String?, action: String?) {
        val context =  activity
        GlobalScope.launch(Dispatchers.IO) {
            val log = CommonUtils.getLatestLogFile()
            launch(Dispatchers.Main) {
                val builder = StringBuilder()
                if (!TextUtils.isEmpty(feedback)) {
                    builder.append(feedback).append("\n\n\n")
                }
                builder.append("XFolder ").append("1.5.4").append("_")
                    .append(1540001).append("\n\n")
                src?.let { builder.append(it).append("\n") }
                builder.append("Model:").append(Build.MODEL)
                builder.append("\nOS:v").append(Build.VERSION.RELEASE)
                builder.append("\nCPU:")
                // ABIs are listed in brackets with a comma after each one, e.g.
                // [arm64-v8a,armeabi-v7a,].
                if (Build.SUPPORTED_ABIS != null) {
                    builder.append('[')
                    for (ab in Build.SUPPORTED_ABIS) {
                        builder.append(ab).append(',')
                    }
                    builder.append(']')
                }
                builder.append("\nScreenSize:").append(context.resources.displayMetrics.widthPixels)
                    .append("x").append(context.resources.displayMetrics.heightPixels)
                builder.append("\nScreen density:").append(context.resources.displayMetrics.densityDpi)
                builder.append("\nTotal Memory:").append(MemoryUtils.getTotalMemoryMb())
                builder.append("\nFree Memory:").append(MemoryUtils.getFreeMemoryMb()).append("M\n")
                    .append("hasWritePermission:").append(CommonUtils.hasStoragePermission()).append("\n")
                    .append(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT))

                // The subject is the feedback length in parentheses, then the action text, a space
                // and a fixed build string. So 12 typed characters and action A give (12)A, a
                // space and that string; null feedback counts as 0.
                val email = Intent(Intent.ACTION_SEND)
                email.type = "application/octet-stream"
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                email.putExtra(Intent.EXTRA_SUBJECT, "(" + (feedback?.length ?: 0) + ")" +
                        action + " " + "1.5.4")
                email.putExtra(Intent.EXTRA_TEXT, builder.toString())

                // A log file, when present, is attached as EXTRA_STREAM and set as the data with
                // its resolved MIME type, which replaces the octet-stream type set above. Before
                // Android N a file URI is used. From N on, file URIs in intents throw
                // FileUriExposedException, so a FileProvider URI with a read grant is used.
                var uri: Uri? = null
                if (log != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(log)
                    } else {
                        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        uri = FileProvider.getUriForFile(MyApplication.getInstance(), IntentLauncher.getProviderAuthority(), log)
                    }
                    email.setDataAndType(uri, MyApplication.getInstance().contentResolver.getType(uri))
                    email.putExtra(Intent.EXTRA_STREAM, uri)
                }

                // When CommonUtils reports the mail app installed, the intent is pinned to that
                // package. The chooser still opens, with the action text as its title.
                if (CommonUtils.isGmailInstalled(context)) {
                    email.setPackage("com.google.android.gm")
                    email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(Intent.createChooser(email, action))
            }
        }

    }

    /**
     * Opens the feedback text dialog with the source label page:<from>. An empty from yields no
     * label, and then no provider is passed at all, so the report has no source line.
     */
    @JvmStatic
    fun showFeedbackFromPage(activity: Activity, from: String) {
        val iSourceDialog: SourceLabelProvider = object: SourceLabelProvider {
            override fun getSource(): String? {
                var src: String? = null
                if (!TextUtils.isEmpty(from)) {
                    src = "page:$from"
                }
                return src
            }
        }
        showRenameDialog(activity, if (iSourceDialog.getSource() == null) null else iSourceDialog, null)
    }

    private fun focusAndShowKeyboard(editText: EditText) {
        editText.requestFocus()
        CommonUtils.setKeyboardVisible(editText, true)
    }


    /**
     * Returns null and shows nothing when activity or view is null. After setContentView the
     * view's parent is the sheet container, which BottomSheetBehavior.from needs. measure(0, 0)
     * passes UNSPECIFIED on both axes, so the peek height equals the view's natural height. The
     * container is pinned to the top and centred horizontally, and the listener runs on dismiss.
     */
    @JvmStatic
    fun showBottomSheet(activity: Activity?, view: View?, listener: DialogInterface.OnDismissListener?): BottomSheetDialog? {
        if(activity != null && view != null) {
            val dialog = BottomSheetDialog(activity)
            dialog.setContentView(view)
            val parent = view.parent
            val bottomSheetBehavior = BottomSheetBehavior.from(parent as View)
            view.measure(0, 0)
            bottomSheetBehavior.setPeekHeight(view.measuredHeight)
            val params = (parent.layoutParams) as CoordinatorLayout.LayoutParams
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            parent.layoutParams = params
            dialog.setOnDismissListener(listener)
            dialog.show()
            return dialog
        }
        return null
    }

    /**
     * Shows combined properties for a selection. The contents row shows string h with the list
     * size, which counts null entries too, and the single-file rows m1, pv, qj, j8, vf, y7 and n8
     * are hidden.
     */
    @JvmStatic
    fun showMultiProperties(context: Context, files: List<FileItem?>?) {
        if (files == null) return

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.en, null, false)

        view.findViewById<View>(R.id.m1).visibility = View.GONE
        view.findViewById<View>(R.id.i1).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.a66).text = MyApplication.getInstance()
            .getString(R.string.h, files.size)

        // Folders are checked only when the first item is a cloud or network file; then any item
        // reporting isDirectory gives N/A. Local selections, even ones with folders, go to
        // showSizeAsync on a background thread.
        var hasFolders = false
        if (files.isNotEmpty() && (files[0] is CloudFile || files[0] is NetworkFile)) {
            for (f in files) {
                if (f?.isDirectory == true) {
                    hasFolders = true
                    break
                }
            }
            if (!hasFolders) {
                // a selection made only of cloud folders has no size either
                hasFolders = files.all { it is CloudFile && it.entry?.isFolder == true }
            }
        }
        val tvSize = view.findViewById<TextView>(R.id.a6e)
        if (hasFolders) {
            tvSize.text = "N/A"
        } else {
            val sizeView = view.findViewById<View>(R.id.wk)
            sizeView.visibility = View.VISIBLE
            MyApplication.getInstance().runOnBackground {
                showSizeAsync(files, view)
            }
        }

        view.findViewById<View>(R.id.pv).visibility = View.GONE
        view.findViewById<View>(R.id.qj).visibility = View.GONE
        view.findViewById<View>(R.id.j8).visibility = View.GONE
        view.findViewById<View>(R.id.vf).visibility = View.GONE
        view.findViewById<View>(R.id.y7).visibility = View.GONE
        view.findViewById<View>(R.id.n8).visibility = View.GONE

        val dialog = MultiOptionDialog(context)
            .setTitleRes(R.string.pw)
            .setCustomView(view)
            .setPositiveButton(getStringRes(R.string.o8))
        show(dialog)
        NewUserFlow.trackNewUserFlow("Operate/Properties/success")
    }

    /**
     * Inflates without a parent, so the root's layout params are not generated. On an exception it
     * tries the same inflation once more and returns null only if both attempts throw.
     */
    fun inflateSafely(context: Context, layoutResId: Int): View? {
        var view: View? = null
        try {
            view = LayoutInflater.from(context).inflate(layoutResId, null)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                view = LayoutInflater.from(context).inflate(layoutResId, null)
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
        return view
    }

    /**
     * Resolves through MyApplication rather than a passed context.
     */
    fun getStringRes(@StringRes stringResId: Int): String {
        return MyApplication.getInstance().getStringById(stringResId)
    }

    /**
     * Short names for the safe dismiss and show helpers, used throughout this object.
     */
    fun dismiss(dialog: Dialog?) = dismissSafely(dialog)

    fun show(dialog: Dialog?) = showSafely(dialog)

    /**
     * Builds the feedback text dialog from layout c1 and its a2k field, with title k7 and buttons
     * hk and hi, handled by RenameDialogCallback. OK starts disabled, and ButtonEnableWatcher
     * enables it only while the field holds text. If the dialog exposes no positive button, the
     * method returns early and the cancel listener is not attached, though the callback still
     * calls it on the negative button.
     */
    fun showRenameDialog(
        activity: Activity,
        iSourceDialog: SourceLabelProvider?,
        cancelListener: DialogInterface.OnCancelListener?
    ) {
        val view = inflateSafely(activity, R.layout.c1)!!
        val editText = view.findViewById<EditText>(R.id.a2k)
        val dialog = MultiOptionDialog(activity).setTitleRes(R.string.k7).setCustomView(view).setPositiveNegativeButtons(
            getStringRes(R.string.hk),
            getStringRes(R.string.hi)
        ).setListener(RenameDialogCallback(editText, activity, iSourceDialog, cancelListener))
        show(dialog)
        // Posted so that focus and the keyboard are requested once the field is attached to a
        // window.
        editText.post { focusAndShowKeyboard(editText) }
        val ok = dialog.positiveButton ?: return
        ok.isEnabled = false
        editText.addTextChangedListener(
            ButtonEnableWatcher(ok)
        )
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener)
        }
    }

    /**
     * Supplies an optional source label; a null result adds no source line to the feedback text.
     */
    fun interface SourceLabelProvider {
        fun getSource(): String?
    }
}
