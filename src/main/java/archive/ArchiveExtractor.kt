/*
 * Extracts zip, jar, 7z and rar archives into a destination folder on a worker thread, while a
 * dialog shows progress and offers a cancel button. run() picks a reader by file extension and
 * falls back to another reader when the first one throws. Each reader first sums the sizes of the
 * entries it will extract and posts that total. It then writes every entry through
 * resolveTargetFile and openOutputStream3, either directly to disk or through Storage Access
 * Framework documents. The worker never touches views: it posts MessageCodes values to a
 * main-looper Handler, which updates the dialog, dismisses it and calls ExtractListener.
 */
package archive

import android.annotation.SuppressLint
import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.util.FileUtils
import app.util.DlgUtils
import app.util.FileUtil
import app.util.IoUtils
import app.util.MediaScanUtils
import app.util.FileOps
import app.util.StorageUtils
import app.util.ParcelFdKt.openFileChannel
import app.archive.ArchiveEntry
import app.dialog.PermissionUI
import app.filecache.CacheCleaner
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import analytics2.Analytics
import format2.CommonUtils
import format2.ToastUtils2
import event.RefreshEvent
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.SevenZipException
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream
import org.apache.commons.compress.PasswordRequiredException as UnsupportedArchiveException
import org.tukaani.xz.CorruptedInputException as ExtractException
import info.monitorenter.cpdetector.io.ASCIIDetector
import info.monitorenter.cpdetector.io.JChardetFacade
import info.monitorenter.cpdetector.io.CodepageDetectorProxy
import info.monitorenter.cpdetector.io.UnknownCharset
import filemanger.manager.iostudio.manager.func.zip.ZipSecurityException
import org.apache.commons.compress.archivers.sevenz.SevenZFile as SevenZipArchive
import net.lingala.zip4j.exception.ZipException as ArchiveException
import net.lingala.zip4j.io.inputstream.ZipInputStream as ArchiveInputStream
import net.lingala.zip4j.ZipFile as RarArchive
import org.apache.commons.compress.archivers.zip.ZipFile as ZipArchiveReader
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream as ZipInputStream2
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.LinkedList

/**
 * The dialog must contain every view id looked up in init. destination is a var because the
 * readers may rewrite it by trimming its path segments before entries are resolved. Every listener
 * callback is made from handler, so it always runs on the main thread.
 */
@SuppressLint("DefaultLocale")
class ArchiveExtractor(private val dialog: Dialog, private var zipFile: FileItem, private var destination: String, private var listener: ExtractListener?) : View.OnClickListener, Runnable {

    /**
     * These values travel as Message.what from the worker to handler. Payloads differ by code:
     * totalSizeCode and updateProgressCode carry a Long in obj, progressCode carries a byte delta
     * in arg1, and passwordCode carries a Boolean in obj.
     */
    companion object MessageCodes {
        var progressCode = -1
            private set
        @JvmField
        var totalSizeCode = -2
        @JvmField
        var successCode = -3
        var errorCode = -4
            private set
        @JvmField
        var cancelCode = -5
        @JvmField
        var updateProgressCode = -6
        var abortCode = -7
            private set
        var noSpaceCode = -8
            private set
        var passwordCode = -9
            private set
    }

    /**
     * Read and written only inside handler, so only on the main thread. doneBytes is clamped to
     * totalBytes whenever a total is known.
     */
    private var totalBytes: Long = 0L
    private var doneBytes: Long = 0L

    /**
     * When true, resolveTargetFile maps each name through resolveRootPath, which drops the folders
     * above a selected entry.
     */
    var sanitizeNames = false
    /**
     * Null means the whole archive is extracted. Each item is an archive path string parsed by
     * ArchiveEntry.factory.parseArchivePath, and its entryName is compared with entry names. The
     * first item that carries a password sets password in run().
     */
    var selectedNames: List<String>? = null
    /**
     * Filled in run() only for zip and jar files. extractEntries reads its last level to match
     * entries by position, and dereferences it with !! whenever selectedNames is set.
     */
    private var archiveLevels: LinkedList<ArrayList<ArchiveEntry>>? = null
    var password: String? = null
    /**
     * Shared by both progress branches of handler, so the dialog is redrawn at most once per 500
     * ms whichever code arrives.
     */
    private var lastUpdateTime = 0L
    private var worker: Thread? = null
    /**
     * Holds top-level outputs and directories made during this run. add and clear take the
     * instance lock. Readers copy the set into an ArrayList before iterating over it.
     */
    private val createdPaths: MutableSet<String> = HashSet()

    private fun getFileNames(): ArrayList<String> {
        return fileNames.value
    }

    /**
     * Lazy, so the list exists only once some entry could not be read. The zip readers add the
     * names of entries whose data canReadEntryData rejects. The success branch checks
     * isInitialized first, so the list is not built just to be read.
     */
    private val fileNames: Lazy<ArrayList<String>> = lazy { createFileNameList() }
    private fun createFileNameList(): ArrayList<String> {
        return arrayListOf()
    }

    private var startTime = System.currentTimeMillis()

    @Suppress("DEPRECATION")
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == updateProgressCode) {
                // An absolute byte count, unlike progressCode, which adds a delta. The count is
                // clamped so the bar never passes the total.
                doneBytes = msg.obj.toString().toLong()
                if (doneBytes > totalBytes) doneBytes = totalBytes
                // doneBytes is updated before the throttle returns, so a skipped redraw loses no
                // bytes; only the on-screen text lags. Example: 2,500,000 of 10,000,000 bytes
                // gives 25 on the bar and "25%" in the text.
                if (System.currentTimeMillis() - lastUpdateTime < 500L)
                    return
                lastUpdateTime = System.currentTimeMillis()
                val percent = (doneBytes * 100.0f / totalBytes).toInt()
                percentView?.text = String.format("%d%%", percent)
                progressBar?.progress = percent
                sizeView?.text = String.format("%s/%s", CommonUtils.formatFileSize(doneBytes), CommonUtils.formatFileSize(totalBytes))
            } else if (msg.what == progressCode) {
                // arg1 is the number of bytes written since the previous post from
                // copyWithProgress. When totalBytes is 0, as on the streamed content: path of
                // extractEntries, the percent stays 0 while the size text still grows.
                doneBytes += msg.arg1
                if (totalBytes > 0 && doneBytes > totalBytes) doneBytes = totalBytes
                if (System.currentTimeMillis() - lastUpdateTime < 500L)
                    return
                lastUpdateTime = System.currentTimeMillis()
                val percent = if (totalBytes > 0) {
                    (doneBytes * 100.0f / totalBytes).toInt()
                } else {
                    0
                }
                percentView?.text = String.format("%d%%", percent)
                progressBar?.progress = percent
                sizeView?.text = String.format("%s/%s", CommonUtils.formatFileSize(doneBytes), CommonUtils.formatFileSize(totalBytes))
            } else if (msg.what == totalSizeCode) {
                // obj is a boxed Long from sendTotalSize, read back through its string form.
                totalBytes = msg.obj.toString().toLong()
            } else if (msg.what == successCode) {
                // Registers the outputs with CacheCleaner, then scans copies of them on a
                // background thread. Copies are taken so that later changes to createdPaths do not
                // affect the scan.
                CacheCleaner.addFiles(ArrayList(createdPaths))
                // True only when at least one entry name was recorded as unreadable.
                val result = fileNames.isInitialized() && getFileNames().isNotEmpty()
                if (!result) {
                    ToastUtils2.show(R.string.h3)
                }
                MyApplication.getInstance().runOnBackground {
                    MediaScanUtils.scanPaths(ArrayList(createdPaths))
                }
                dismissDialogIfShowing()
                EventBus.getDefault().post(RefreshEvent(RefreshEvent.EventAction.OPEN))
                listener?.onSuccess(destination)

                // The label records whether only selected entries were extracted and whether a
                // password was set. The same four-way split is used for failures below.
                Analytics.trackEvent(
                    "ExtractSuccess", if (selectedNames == null) {
                        if (password == null) "Success" else "Success/encrypt"
                    } else {
                        if (password == null) "Success/viewer" else "Success/viewer/encrypt"
                    }
                )
                if (result)
                    reportEntries(getFileNames())

            } else if (msg.what == errorCode) {

                // Failures also log the archive's extension, with "/encrypt" appended when a
                // password was set.
                ToastUtils2.show(R.string.h2)
                dismissDialogIfShowing()
                listener?.onError()
                Analytics.trackEvent(
                    "ExtractSuccess", if (selectedNames == null) {
                        if (password == null) "Fail" else "Fail/encrypt"
                    } else {
                        if (password == null) "Fail/viewer" else "Fail/viewer/encrypt"
                    }
                )
                val type = com.blankj.utilcode.util.FileUtils.getFileExtension(zipFile.absolutePath2)
                Analytics.trackEvent("ExtractFailFormat", if (password != null) "$type /encrypt" else type)

            } else if (msg.what == cancelCode) {

                // Reached from sendFinishMessage after an interruption, once the files created so
                // far have been deleted.
                ToastUtils2.show(R.string.h1)
                dismissDialogIfShowing()
                listener?.onCancel()

            } else if (msg.what == abortCode) {
                // Shows no toast; the partial output was already deleted and the set cleared in
                // sendAbortMessage.
                dismissDialogIfShowing()
                listener?.onAbort()
            } else if (msg.what == noSpaceCode) {
                // Unlike every other terminal code, this one keeps the dialog open: it changes the
                // title and reveals the panel, and it calls no listener method.
                titleView?.setText(R.string.u9)
                panelView?.visibility = View.VISIBLE
            } else if (msg.what == passwordCode) {
                // false means the archive needs a password and none was given; true means the
                // given password failed a check. A missing or non-Boolean payload counts as false.
                listener?.onPasswordResult((msg.obj as? Boolean) ?: false)
                dismissDialogIfShowing()
            }
        }
    }

    private var titleView: TextView? = null
    private var pathView: TextView? = null
    private var sizeView: TextView? = null
    private var percentView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var panelView: View? = null

    /**
     * Looks up the dialog's views once. The nullable ones are later updated only through safe
     * calls in handler; the three found inline here are used immediately.
     */
    init {
        titleView = dialog.findViewById(files.fileexplorer.filemanager.R.id.title)
        pathView = dialog.findViewById(R.id.t2)
        sizeView = dialog.findViewById(R.id.a0k)
        percentView = dialog.findViewById(R.id.ve)
        progressBar = dialog.findViewById(R.id.wa)
        panelView = dialog.findViewById(R.id.le)
        val titleView2 = dialog.findViewById<TextView>(R.id.t4)
        val str = String.format("%s:", MyApplication.getInstance().getString(R.string.n4))
        titleView2.text = str
        dialog.findViewById<View>(R.id.fj).visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.w6).setText(R.string.d1)
        // The button's click goes to onClick, which interrupts the worker; the running reader then
        // ends through sendFinishMessage and posts cancelCode.
        dialog.findViewById<View>(R.id.w6).setOnClickListener(this)
        titleView?.visibility = View.VISIBLE
        titleView?.setText(R.string.h0)
        // The item name is Uri-decoded for display, so percent-escaped characters show as text.
        pathView?.text = Uri.decode(zipFile.name)
    }

    private fun clearCreatedPaths() {
        synchronized(this) {
            createdPaths.clear()
        }
    }

    fun addCreatedPath(path: String) {
        synchronized(this) {
            createdPaths.add(path)
        }
    }

    /**
     * Storage Access Framework fallback used when mkdirs fails inside a restricted Android
     * directory. It builds relativePath under the document Uri of destination. It returns false
     * when there is no such Uri, or when createPath returns null or throws.
     */
    private fun createDocument(relativePath: String): Boolean {
        val rootUri = FileUtil.getDocumentUri(destination) ?: return false
        val created = try {
            FileOps.createPath(rootUri, relativePath, true)
        } catch (error: Exception) {
            error.printStackTrace()
            null
        }
        return created != null
    }

    /**
     * Loops over a copy, so the set can be cleared right afterwards. content: entries are removed
     * only if they are document Uris. For plain paths, FileOps.deleteFile is tried when
     * FileUtils.b reports false.
     */
    private fun deleteCreatedFiles() {
        for (item in ArrayList(createdPaths)) {

            if (item.startsWith("content:")) {
                val uri = Uri.parse(item)
                if (DocumentsContract.isDocumentUri(MyApplication.getInstance(), uri)) {
                    Log.i("jflejlfed", "deleteCreatedFiles: ${FileOps.deleteDocument(uri)}   path: ${Uri.decode(item)}")
                }
            } else {
                val file = File(item)
                var result = com.blankj.utilcode.util.FileUtils.delete(item)
                if (!result) {
                    try {
                        result = FileOps.deleteFile(file)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.i("jflejlfed", "deleteCreatedFiles: $result   path: $item")
            }

        }
    }

    /**
     * Dismisses only while the host activity is alive, so the dialog's window is not touched after
     * its activity is finishing or destroyed.
     */
    private fun dismissDialogIfShowing() {
        val a = DlgUtils.findActivity(dialog.context)
        if (a != null && !a.isFinishing && !a.isDestroyed)
            dialog.dismiss()
    }

    @Throws(IOException::class)
    private fun extractArchiveFile() {
        // This reader opens its input as a java.io.File, so any other kind of item fails at once
        // with a generic error.
        if (zipFile !is LocalFile) {
            sendErrorMessage(null)
            return
        }

        var archiveFile: SevenZipArchive? = null
        try {
            // The archive is opened with the password's characters, or with null when no password
            // is set.
            archiveFile = SevenZipArchive(zipFile.toJavaFile(), password?.toCharArray())
        } catch (e: Exception) {
            // UnsupportedArchiveException is an alias for commons-compress
            // PasswordRequiredException, so this branch means a password is needed and none was
            // supplied.
            if (e is UnsupportedArchiveException) {
                sendPasswordError(false)
                return
            }
            // A checksum failure while opening is reported as a wrong password, with the flag set
            // to true.
            if (e is IOException && e.message == "Checksum verification failed") {
                sendPasswordError(true)
                return
            }
            e.printStackTrace()
            sendErrorMessage(e)
        } catch (e: NoSuchMethodError) {
            e.printStackTrace()
            sendErrorMessage(null)
        }
        // Null here means one of the catch blocks above has already posted a message.
        if (archiveFile == null) return
        var globalSize = 0L
        if (!worker!!.isInterrupted) {
            // The first pass only sums sizes. With a selection, directory entries are skipped, and
            // each file counts once for every selected name it matches.
            for (entry in archiveFile.getEntries()) {
                if (worker!!.isInterrupted)
                    break
                val names = selectedNames
                if (names != null) {
                    if (entry.isDirectory()) {
                        continue
                    }
                    for (selectedName in names) {
                        val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                        if (archiveEntry != null) {
                            val entryName = archiveEntry.entryName
                            if (entryName != null && matchesSelection(entry.getName(), entryName)) {
                                globalSize += entry.getSize()
                            }
                        }
                    }
                    continue
                }
                globalSize += entry.getSize()
            }
            // If the size pass was interrupted, the archive is closed and sendFinishMessage posts
            // cancelCode.
            if (worker!!.isInterrupted) {
                IoUtils.closeQuietly(archiveFile)
                sendFinishMessage()
                return
            }
            sendTotalSize(globalSize)
            // getEntries is read again, so the second pass sees the entries in the same order as
            // the size pass.
            val entriesToProcess = archiveFile.getEntries().iterator()
            val renameMap = HashMap<String, String>()
            val dirSet = HashSet<String>()
            val extractPath2 = findStorageRoot(destination)
            markEntry@ while (entriesToProcess.hasNext()) {
                if (worker!!.isInterrupted)
                    break
                val entry = entriesToProcess.next()
                val entryName = entry.getName()
                val names = selectedNames
                if (names != null) {
                    var selected = false
                    for (selectedName in names) {
                        val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                        if (archiveEntry != null) {
                            val selectPath = archiveEntry.entryName
                            if (selectPath != null && matchesSelection(entry.getName(), selectPath)) {
                                selected = true
                                break
                            }
                        }
                    }
                    if (!selected) continue@markEntry
                }
                if (entry.isDirectory()) {
                    // Skip directories already created as parents of extracted files
                    if (dirSet.any { it.startsWith("$entryName/") })
                        continue@markEntry
                }
                // On a removable volume, the space and control characters around each segment of
                // destination are trimmed. Example: "/storage/X/ out /a" becomes
                // "/storage/X/out/a". This runs for every entry, but after the first pass it
                // changes nothing.
                if (extractPath2 != null && destination.startsWith(extractPath2)) {
                    // Trim spaces around each segment of the destination path
                    val split = destination.split("/")
                    val split2 = split.map { it.trim { ch -> ch <= ' ' } }
                    destination = TextUtils.join("/", split2)
                }
                // Names are normalised to one leading slash and no trailing slash. Example:
                // "dir/a.txt" becomes "/dir/a.txt", and "dir/" becomes "/dir".
                var name2 = entryName
                if (!name2.startsWith("/"))
                    name2 = "/$name2"
                if (name2.endsWith("/"))
                    name2 = name2.substring(0, name2.length - 1)
                val extractPath = resolveTargetFile(destination, name2, entry.isDirectory(), renameMap)
                if (entry.isDirectory()) {
                    // A directory is recorded only if something was actually created. When mkdirs
                    // fails inside a restricted Android directory, the SAF document path is tried
                    // instead.
                    if (!extractPath.mkdirs()) {
                        if (FileUtil.isRestrictedAndroidDir(extractPath.absolutePath)) {
                            if (createDocument(name2)) {
                                addCreatedPath(extractPath.absolutePath)
                            }
                        }
                    } else {
                        addCreatedPath(extractPath.absolutePath)
                    }
                } else {
                    try {
                        // Parent folders are created here for files whose directory entries are
                        // missing or come later. The parent's directory name is also added to
                        // dirSet.
                        val parentDir = extractPath.parentFile
                        if (parentDir != null && !parentDir.exists()) {
                            if (!parentDir.mkdirs() && FileUtil.isRestrictedAndroidDir(parentDir.absolutePath)) {
                                createDocument(app.util.FileUtils.getDirNameWithoutSlash(name2))
                            }
                            dirSet.add(com.blankj.utilcode.util.FileUtils.getDirName(name2))
                        }
                        // A null stream means neither direct nor SAF creation worked. It is turned
                        // into an IOException so the error handling below decides the outcome.
                        val outputStream = openOutputStream3(extractPath, extractPath2)
                        if (outputStream == null)
                            throw IOException()
                        val `is` = archiveFile.getInputStream(entry)
                        copyWithProgress(outputStream, `is`)
                        outputStream.close()
                        `is`.close()
                    } catch (ignore: IOException) {
                        ignore.printStackTrace()
                        if (ignore is UnsupportedArchiveException) {
                            com.blankj.utilcode.util.FileUtils.delete(extractPath)
                            sendPasswordError(password != null)
                        } else if (ignore is ExtractException) {
                            com.blankj.utilcode.util.FileUtils.delete(extractPath)
                            sendPasswordError(true)
                        } else if (extractPath2 != null && extractPath.absolutePath.startsWith(extractPath2) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(extractPath.absolutePath)))) {
                            sendAbortMessage()
                        } else if (Build.VERSION.SDK_INT < 23) {
                            sendAbortMessage()
                        } else {
                            sendErrorMessage(ignore)
                        }
                        return
                    } catch (ignore: SecurityException) {
                        ignore.printStackTrace()
                        if (extractPath2 != null && extractPath.absolutePath.startsWith(extractPath2) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(extractPath.absolutePath)))) {
                            sendAbortMessage()
                        } else if (Build.VERSION.SDK_INT < 23) {
                            sendAbortMessage()
                        } else {
                            sendErrorMessage(ignore)
                        }
                        return
                    }
                }
                if (extractPath.absolutePath.length >= extractPath.length() + 1) {
                    // Only the first path segment below destination is recorded, so cleanup
                    // removes whole top-level items. Example: with destination "/out",
                    // "/out/a/b.txt" gives "a/b.txt", then "a", and "/out/a" is added.
                    var path = extractPath.absolutePath.substring(destination.length + (if (destination.endsWith("/")) 0 else 1))
                    if (path.contains("/")) {
                        path = path.substring(0, path.indexOf("/"))
                    }
                    addCreatedPath(if (destination.endsWith("/")) {
                        destination + path
                    } else {
                        "$destination/$path"
                    })
                } else addCreatedPath(extractPath.absolutePath)
            }
            // Reached after the last entry or after a break on interruption. sendFinishMessage
            // then chooses between success and cancel.
            IoUtils.closeQuietly(archiveFile)
            sendFinishMessage()
        }
    }

    /**
     * Reads the archive through 7-Zip-JBinding from a RandomAccessFile. run() uses this method for
     * rar files and as the fallback when the zip readers throw an IOException.
     */
    private fun extractSevenZip() {
        val stream = try {
            if (zipFile !is LocalFile) {
                sendErrorMessage(null)
                return
            }
            RandomAccessFileInStream(RandomAccessFile(zipFile.toJavaFile(), "r"))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            sendErrorMessage(e)
            return
        }

        val extractPath = findStorageRoot(destination)
        // The same segment trimming as in the other readers, done once before extraction because
        // ExtractCallback receives destination.
        val onRemovable = extractPath != null && destination.startsWith(extractPath)
        if (onRemovable) {
            val split = destination.split("/")
            val split2 = split.map { it.trim { ch -> ch <= ' ' } }
            destination = TextUtils.join("/", split2)
        }

        // Below API 30, writing to a removable volume without a persisted tree grant aborts before
        // the archive is opened. The finally block still closes the stream.
        if (onRemovable && Build.VERSION.SDK_INT < 30
            && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(destination)))
        ) {
            sendAbortMessage()
            return
        }

        var archive: IInArchive? = null

        try {
            // The password goes to OpenCallback, so encrypted headers can be opened at this step.
            archive = SevenZip.openInArchive(null, stream, OpenCallback(password))

            val total = archive.numberOfItems
            var globalSize = 0L
            for (idx in 0 until total) {
                // Missing or mistyped properties default to 0, false and false, so such an item
                // adds nothing to the total.
                val size = archive.getProperty(idx, PropID.SIZE) as? Long ?: 0L
                val encrypted = archive.getProperty(idx, PropID.ENCRYPTED) as? Boolean ?: false
                val isFolder = archive.getProperty(idx, PropID.IS_FOLDER) as? Boolean ?: false
                // Stops at the first encrypted item when no password is set. No total is posted in
                // that case, and the dialog is dismissed when passwordCode arrives.
                if (encrypted && password == null) {
                    sendPasswordError(false)
                    return
                }
                val names = selectedNames
                if (names != null) {
                    if (!isFolder) {
                        val entryPath = archive.getProperty(idx, PropID.PATH) as? String ?: ""
                        for (selectedName in names) {
                            val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                            if (archiveEntry != null) {
                                val entryName = archiveEntry.entryName
                                if (entryName != null && matchesSelection(entryPath, entryName)) {
                                    globalSize += size
                                }
                            }
                        }
                    }
                } else {
                    globalSize += size
                }
            }

            sendTotalSize(globalSize)
            if (!worker!!.isInterrupted) {
                // ExtractCallback gets the handler and this extractor, and the 7-Zip extract call
                // runs through it synchronously.
                val callback = ExtractCallback(handler, archive, destination, this)
                archive.extract(null, false, callback)
                // When the callback reports incomplete, a recorded progress of exactly 0 is taken
                // as a wrong password; otherwise the run finishes as success or cancel. When the
                // callback reports complete, this method posts nothing further itself.
                if (!callback.isCompleted) {
                    val lastProgress = callback.progress
                    if (lastProgress != null && lastProgress == 0) {
                        sendPasswordError(true)
                        return
                    } else {
                        sendFinishMessage()
                    }
                }
            } else {
                sendFinishMessage()
            }
        } catch (exception: Exception) {
            // Errors are classified by message text. A message containing "Password", in any case,
            // means a password is needed. A message saying no registered codec could open the file
            // counts as a failed password.
            if (exception is SevenZipException && exception.message?.contains("Password", true) == true) {
                sendPasswordError(false)
                return
            } else if (exception is SevenZipException && exception.message?.contains("Archive file can't be opened with any of the registered codecs") == true) {
                sendPasswordError(true)
                return
            } else {
                exception.printStackTrace()
                // After an interruption, a failure is shown as a cancel rather than an error.
                if (!worker!!.isInterrupted) {
                    sendErrorMessage(exception)
                } else {
                    sendFinishMessage()
                }
            }
        } finally {
            // Runs on every early return inside try as well, so both the archive and the file
            // stream are closed.
            IoUtils.closeQuietly(archive)
            IoUtils.closeQuietly(stream)
        }
    }

    @Throws(IOException::class)
    private fun extractZipStream(crc2: Boolean = false) {
        val renameMap = HashMap<String, String>()
        val stream2 = findStorageRoot(destination)
        val source = zipFile
        // A random-access ZipFile is used for local files, and for document Uris from API 24 on
        // through a FileChannel. In every other case zipHeader is null and the sequential stream
        // branch below runs.
        val zipHeader: ZipArchiveReader? = if (source is LocalFile) {
            ZipArchiveReader(source.toJavaFile())
        } else if (source is UriDocumentFile) {
            val fd = MyApplication.getAppContext().contentResolver.openFileDescriptor(Uri.parse(zipFile.absolutePath2), "r")
            if (fd != null) {
                val fileChannel = openFileChannel(FileChannel::class, fd, "r")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (crc2) ZipArchiveReader(fileChannel, "unknown archive", "UTF-8", true, true) else ZipArchiveReader(fileChannel)
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
        var globalSize = 0L
        // The sequential branch reads the source twice, once for sizes and once for data, because
        // a ZipArchiveInputStream cannot be rewound.
        if (zipHeader == null) {
            val zipStream2 = if (zipFile is LocalFile) {
                FileInputStream(zipFile.toJavaFile())
            } else {
                MyApplication.getInstance().contentResolver.openInputStream(Uri.parse(zipFile.absolutePath2))
            }
            val tempZipStream = ZipInputStream2(BufferedInputStream(zipStream2))
            while (!worker!!.isInterrupted) {
                val entry = tempZipStream.getNextZipEntry() ?: break
                // canReadEntryData rejects entries that are encrypted or use an unsupported
                // method. They are left out of the total; the second pass records their names.
                if (!tempZipStream.canReadEntryData(entry)) {
                    continue
                }
                val names = selectedNames
                if (names != null) {
                    if (entry.isDirectory()) {
                        continue
                    }
                    for (selectedName in names) {
                        val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                        if (archiveEntry != null) {
                            val filePath = archiveEntry.entryName
                            if (filePath != null && matchesSelection(entry.getName(), filePath)) {
                                globalSize += entry.getSize()
                            }
                        }
                    }
                    continue
                }
                globalSize += entry.getSize()
            }
            IoUtils.closeQuietly(tempZipStream)
            if (worker!!.isInterrupted) {
                sendFinishMessage()
                return
            }
            // When the sum is zero or negative, for example because streamed entries report
            // unknown sizes as -1, the archive's own length is used so the progress bar still
            // moves.
            sendTotalSize(if (globalSize <= 0L) zipFile.length() else globalSize)
            val zipStream3 = if (zipFile is LocalFile) {
                FileInputStream(zipFile.toJavaFile())
            } else {
                MyApplication.getInstance().contentResolver.openInputStream(Uri.parse(zipFile.absolutePath2))
            }
            val zipStream = ZipInputStream2(BufferedInputStream(zipStream3))
            val storagePath = StorageUtils.getPrimaryStoragePath()
            // Here the segment trimming applies whenever destination lies outside primary storage,
            // not only on removable volumes.
            if (storagePath != null && !destination.startsWith(storagePath)) {
                val split = destination.split("/")
                val split2 = split.map { it.trim { ch -> ch <= ' ' } }
                destination = TextUtils.join("/", split2)
            }
            while (!worker!!.isInterrupted) {
                val entry = zipStream.getNextZipEntry() ?: break
                if (!zipStream.canReadEntryData(entry)) {
                    // The unreadable entry is skipped without stopping the run; its name only
                    // changes how the success branch of handler behaves.
                    getFileNames().add(entry.getName())
                    continue
                }
                val names = selectedNames
                if (names != null) {
                    var selected = false
                    for (selectedName in names) {
                        val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                        if (archiveEntry != null) {
                            val filePath = archiveEntry.entryName
                            if (filePath != null && matchesSelection(entry.getName(), filePath)) {
                                selected = true
                                break
                            }
                        }
                    }
                    if (!selected) continue
                }
                var entryName = entry.getName()
                if (!entryName.startsWith("/"))
                    entryName = "/$entryName"
                if (entryName.endsWith("/"))
                    entryName = entryName.substring(0, entryName.length - 1)
                val extractPath = resolveTargetFile(destination, entryName, entry.isDirectory(), renameMap)
                if (entry.isDirectory()) {
                    if (!extractPath.mkdirs()) {
                        if (FileUtil.isRestrictedAndroidDir(extractPath.absolutePath)) {
                            if (createDocument(entryName)) {
                                addCreatedPath(extractPath.absolutePath)
                            }
                        }
                    } else {
                        addCreatedPath(extractPath.absolutePath)
                    }
                } else {
                    try {
                        val parentDir = extractPath.parentFile
                        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()
                            && FileUtil.isRestrictedAndroidDir(parentDir.absolutePath)) {
                            createDocument(app.util.FileUtils.getDirNameWithoutSlash(entryName))
                        }
                        val os = openOutputStream3(extractPath, stream2)
                        if (os == null) throw IOException()
                        // The stream is positioned at the current entry, so copying from it reads
                        // exactly that entry's data.
                        copyWithProgress(os, zipStream)
                        os.close()
                    } catch (ignore: IOException) {
                        ignore.printStackTrace()
                        if (stream2 != null && extractPath.absolutePath.startsWith(stream2) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(extractPath.absolutePath)))) {
                            sendAbortMessage()
                        } else if (Build.VERSION.SDK_INT < 23) {
                            sendAbortMessage()
                        } else {
                            sendErrorMessage(ignore)
                        }
                        return
                    } catch (ignore: SecurityException) {
                        ignore.printStackTrace()
                        if (stream2 != null && extractPath.absolutePath.startsWith(stream2) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(extractPath.absolutePath)))) {
                            sendAbortMessage()
                        } else if (Build.VERSION.SDK_INT < 23) {
                            sendAbortMessage()
                        } else {
                            sendErrorMessage(ignore)
                        }
                        return
                    }
                }
                if (extractPath.absolutePath.length >= extractPath.length() + 1) {
                    var path = extractPath.absolutePath.substring(destination.length + (if (destination.endsWith("/")) 0 else 1))
                    if (path.contains("/")) {
                        path = path.substring(0, path.indexOf("/"))
                    }
                    addCreatedPath(if (destination.endsWith("/")) {
                        destination + path
                    } else {
                        "$destination/$path"
                    })
                } else addCreatedPath(extractPath.absolutePath)
            }
            IoUtils.closeQuietly(zipStream)
            IoUtils.closeQuietly(zipStream3)
        } else {
            // Random-access size pass. If any entry needs encryption and no password is set, the
            // run stops here, before anything is written.
            for (entry in zipHeader.getEntries()) {
                if (!zipHeader.canReadEntryData(entry)) {
                    continue
                }
                if (entry.generalPurposeBit.usesEncryption() && password == null) {
                    sendPasswordError(false)
                    return
                }
                val names = selectedNames
                if (names != null) {
                    if (entry.isDirectory()) {
                        continue
                    }
                    for (selectedName in names) {
                        val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                        if (archiveEntry != null) {
                            val filePath = archiveEntry.entryName
                            if (filePath != null && matchesSelection(entry.getName(), filePath)) {
                                globalSize += entry.getSize()
                            }
                        }
                    }
                    continue
                }
                globalSize += entry.getSize()
            }
            sendTotalSize(globalSize)
            // Unlike the size pass, this loop checks for interruption. Unreadable entries are
            // recorded by name and skipped, as in the stream branch.
            for (entry in zipHeader.getEntries()) {
                if (worker!!.isInterrupted) break
                if (!zipHeader.canReadEntryData(entry)) {
                    getFileNames().add(entry.getName())
                    continue
                }
                val names = selectedNames
                if (names != null) {
                    var selected = false
                    for (selectedName in names) {
                        val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                        if (archiveEntry != null) {
                            val filePath = archiveEntry.entryName
                            if (filePath != null && matchesSelection(entry.getName(), filePath)) {
                                selected = true
                                break
                            }
                        }
                    }
                    if (!selected) continue
                }
                var entryName = entry.getName()
                if (!entryName.startsWith("/"))
                    entryName = "/$entryName"
                if (entryName.endsWith("/"))
                    entryName = entryName.substring(0, entryName.length - 1)
                val extractPath = resolveTargetFile(destination, entryName, entry.isDirectory(), renameMap)
                if (entry.isDirectory()) {
                    if (!extractPath.mkdirs()) {
                        if (FileUtil.isRestrictedAndroidDir(extractPath.absolutePath)) {
                            // Characters rejected by stripIllegalChars are removed before the SAF
                            // directory is created, matching the cleaning that resolveTargetFile
                            // applies to the File path.
                            if (createDocument(stripIllegalChars(entryName))) {
                                addCreatedPath(extractPath.absolutePath)
                            }
                        }
                    } else {
                        addCreatedPath(extractPath.absolutePath)
                    }
                } else {
                    try {
                        val parentDir = extractPath.parentFile
                        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()
                            && FileUtil.isRestrictedAndroidDir(parentDir.absolutePath)) {
                            createDocument(app.util.FileUtils.getDirNameWithoutSlash(entryName))
                        }
                        val os = openOutputStream3(extractPath, stream2)
                        if (os == null) throw IOException()
                        val headerStream = zipHeader.getInputStream(entry)
                        copyWithProgress(os, headerStream)
                        os.close()
                        headerStream.close()
                    } catch (ignore: IOException) {
                        ignore.printStackTrace()
                        val sdk = Build.VERSION.SDK_INT
                        // Below API 30, a removable target without a persisted grant aborts before
                        // any other check.
                        if (sdk < 30 && stream2 != null && extractPath.absolutePath.startsWith(stream2) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(extractPath.absolutePath)))) {
                            sendAbortMessage()
                            return
                        }
                        // This branch matches only zip4j ZipException with WRONG_PASSWORD. The
                        // partial file is removed, and the password flag is true when a password
                        // was given.
                        if (ignore is ArchiveException && ignore.type == ArchiveException.Type.WRONG_PASSWORD) {
                            com.blankj.utilcode.util.FileUtils.delete(extractPath)
                            sendPasswordError(password != null)
                        } else if (sdk < 23) {
                            sendAbortMessage()
                        } else {
                            sendErrorMessage(ignore)
                        }
                        return
                    } catch (ignore: SecurityException) {
                        ignore.printStackTrace()
                        val sdk = Build.VERSION.SDK_INT
                        if (sdk < 30 && stream2 != null && extractPath.absolutePath.startsWith(stream2) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(extractPath.absolutePath)))) {
                            sendAbortMessage()
                            return
                        }
                        if (sdk < 23) {
                            sendAbortMessage()
                        } else {
                            sendErrorMessage(ignore)
                        }
                        return
                    }
                }
                if (extractPath.absolutePath.length >= extractPath.length() + 1) {
                    var path = extractPath.absolutePath.substring(destination.length + (if (destination.endsWith("/")) 0 else 1))
                    if (path.contains("/")) {
                        path = path.substring(0, path.indexOf("/"))
                    }
                    addCreatedPath(if (destination.endsWith("/")) {
                        destination + path
                    } else {
                        "$destination/$path"
                    })
                } else addCreatedPath(extractPath.absolutePath)
            }
            IoUtils.closeQuietly(zipHeader)
        }
        // Shared by both branches, so the random-access path also ends in success or cancel here.
        sendFinishMessage()
    }

    /**
     * Removes the characters * \ " : ? < > | from the input. Example: "a:b?.txt" becomes "ab.txt".
     */
    private fun stripIllegalChars(input: String): String {
        val regex = "[*\\\\\":?<>|]".toRegex()
        val result = input.replace(regex, "")
        return result
    }

    @Throws(IOException::class)
    private fun extractEntries() {
        // The charset is detected before anything else, because both zip4j readers need it to
        // decode entry names.
        val charset: Charset = detectCharset()
        if (worker!!.isInterrupted) {
            sendFinishMessage()
            return
        }
        val renameMap = HashMap<String, String>()
        val extractPath1: String? = findStorageRoot(destination)
        val primaryStoragePath = StorageUtils.getPrimaryStoragePath()
        // Segments of destination are trimmed whenever it lies outside primary storage.
        if (primaryStoragePath != null && !destination.startsWith(primaryStoragePath)) {
            val split = destination.split("/")
            val split2 = split.map { it.trim { ch -> ch <= ' ' } }
            destination = TextUtils.join("/", split2)
        }
        // A content: archive is streamed through zip4j's ZipInputStream, so total sizes are never
        // known on this path.
        if (zipFile.absolutePath2.startsWith("content:")) {
            try {
                val in2 = MyApplication.getInstance().contentResolver.openInputStream(Uri.parse(zipFile.absolutePath2))
                if (in2 != null) {
                    // The password and the detected charset are passed to the stream. use closes
                    // it even on the early returns below.
                    val headerStream2 = ArchiveInputStream(in2, password?.toCharArray(), charset)
                    headerStream2.use {
                        // A total of 0 keeps the percent at 0 for the whole streamed run;
                        // progressCode still advances the size text.
                        sendTotalSize(0L)
                        // Counts the entries in stream order so that each one can be matched with
                        // the ArchiveFile of the same index in archiveLevels.
                        var index = -1
                        while (!worker!!.isInterrupted) {
                            val entry = headerStream2.getNextEntry() ?: break
                            index++
                            if (entry.isEncrypted() && password == null) {
                                sendPasswordError(false)
                                return
                            }
                            var selectedEntryName: String? = null
                            val names = selectedNames
                            if (names != null) {
                                var selected = false
                                // Selection works by position: the entry at this index is found in
                                // the last level, and its entryName is compared with each selected
                                // name on a segment boundary.
                                search@ for (item in archiveLevels!!.last()) {
                                    if (item is ArchiveFile && item.index == index) {
                                        for (selectedName in names) {
                                            if ("${item.entryName}/".startsWith("${ArchiveEntry.factory.parseArchivePath(selectedName)?.entryName}/")) {
                                                selectedEntryName = item.entryName
                                                selected = true
                                                break@search
                                            }
                                        }
                                    }
                                }
                                if (!selected) continue
                            }
                            // The output name is taken, in order, from the matched selected entry,
                            // then from the same-index entry in archiveLevels, then from the
                            // stream header. archiveLevels may hold names that the header gives
                            // differently.
                            var ins: String = selectedEntryName
                                ?: archiveLevels?.last()?.firstOrNull { it is ArchiveFile && it.index == index }?.entryName
                                ?: entry.getFileName()
                            if (!ins.startsWith("/"))
                                ins = "/$ins"
                            if (ins.endsWith("/"))
                                ins = ins.substring(0, ins.length - 1)
                            val outputExtractPath = resolveTargetFile(destination, ins, entry.isDirectory(), renameMap)
                            if (!entry.isDirectory()) {
                                try {
                                    val parentDir2 = outputExtractPath.parentFile
                                    if (parentDir2 != null && !parentDir2.exists() && !parentDir2.mkdirs()
                                        && FileUtil.isRestrictedAndroidDir(parentDir2.absolutePath)) {
                                        createDocument(app.util.FileUtils.getDirNameWithoutSlash(ins))
                                    }
                                    val os = openOutputStream3(outputExtractPath, extractPath1)
                                    if (os == null) throw IOException()
                                    copyWithProgress(os, headerStream2)
                                    os.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    if (extractPath1 != null && outputExtractPath.absolutePath.startsWith(extractPath1) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(outputExtractPath.absolutePath)))) {
                                        sendAbortMessage()
                                    } else if (Build.VERSION.SDK_INT < 23) {
                                        sendAbortMessage()
                                    } else {
                                        sendErrorMessage(e)
                                    }
                                    return
                                } catch (e: SecurityException) {
                                    e.printStackTrace()
                                    if (extractPath1 != null && outputExtractPath.absolutePath.startsWith(extractPath1) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(outputExtractPath.absolutePath)))) {
                                        sendAbortMessage()
                                    } else if (Build.VERSION.SDK_INT < 23) {
                                        sendAbortMessage()
                                    } else {
                                        sendErrorMessage(e)
                                    }
                                    return
                                }
                            } else {
                                if (!outputExtractPath.mkdirs()) {
                                    if (FileUtil.isRestrictedAndroidDir(outputExtractPath.absolutePath)) {
                                        if (createDocument(ins)) {
                                            addCreatedPath(outputExtractPath.absolutePath)
                                        }
                                    }
                                } else {
                                    addCreatedPath(outputExtractPath.absolutePath)
                                }
                                // Consume the directory entry's data
                                val buffer = ByteArray(4096)
                                while (headerStream2.read(buffer) != -1) {
                                    if (worker!!.isInterrupted) break
                                }
                            }
                            if (outputExtractPath.absolutePath.length >= outputExtractPath.length() + 1) {
                                var path = outputExtractPath.absolutePath.substring(destination.length + (if (destination.endsWith("/")) 0 else 1))
                                if (path.contains("/")) {
                                    path = path.substring(0, path.indexOf("/"))
                                }
                                addCreatedPath(if (destination.endsWith("/")) {
                                    destination + path
                                } else {
                                    "$destination/$path"
                                })
                            } else addCreatedPath(outputExtractPath.absolutePath)
                        }
                    }
                    IoUtils.closeQuietly(in2)
                }
            } catch (exception: ArchiveException) {
                exception.printStackTrace()
                if (exception.type == ArchiveException.Type.WRONG_PASSWORD) {
                    sendPasswordError(password != null)
                    return
                }
                sendErrorMessage(exception)
                return
            } catch (exception: SecurityException) {
                exception.printStackTrace()
                sendErrorMessage(exception)
                return
            }
        } else {
            // RarArchive is an alias for zip4j's ZipFile, so this branch reads zip headers from a
            // local file.
            val filePath = zipFile.toJavaFile()
            if (filePath == null) {
                sendErrorMessage(null)
                return
            }
            val password3 = this.password?.toCharArray()
            val tarHeader = RarArchive(filePath, password3)
            // Entry names are decoded with the detected charset before the headers are read.
            tarHeader.setCharset(charset)
            val rHeaders = tarHeader.getFileHeaders()
            var totalSize2 = 0L
            for (index in 0 until rHeaders.size) {
                val entry = rHeaders[index]
                if (entry.isEncrypted() && password == null) {
                    sendPasswordError(false)
                    return
                }
                val names = selectedNames
                if (names != null) {
                    if (!entry.isDirectory()) {
                        // Below API 24 a file counts by its position in archiveLevels; from API 24
                        // on, its header name is matched with matchesSelection.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            search@ for (item in archiveLevels!!.last()) {
                                if (item is ArchiveFile && item.index == index) {
                                    for (selectedName in names) {
                                        if ("${item.entryName}/".startsWith("${ArchiveEntry.factory.parseArchivePath(selectedName)?.entryName}/")) {
                                            totalSize2 += entry.getUncompressedSize()
                                            break@search
                                        }
                                    }
                                }
                            }
                        } else {
                            for (selectedName in names) {
                                val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                                if (archiveEntry != null) {
                                    val selectPath = archiveEntry.entryName
                                    if (selectPath != null && matchesSelection(entry.getFileName(), selectPath)) {
                                        totalSize2 += entry.getUncompressedSize()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    totalSize2 += entry.getUncompressedSize()
                }
            }
            sendTotalSize(totalSize2)
            // Here an interruption posts cancel at once instead of breaking out, so the ZipFile is
            // left to the caller and not closed.
            for (index2 in 0 until rHeaders.size) {
                val headerStream = rHeaders[index2]
                if (worker!!.isInterrupted) {
                    sendFinishMessage()
                    return
                }
                var selectedNameIn7z: String? = null
                val names = selectedNames
                if (names != null) {
                    var selected = false
                    search@ for (item in archiveLevels!!.last()) {
                        if (item is ArchiveFile && item.index == index2) {
                            for (selectedName in names) {
                                if ("${item.entryName}/".startsWith("${ArchiveEntry.factory.parseArchivePath(selectedName)?.entryName}/")) {
                                    selectedNameIn7z = item.entryName
                                    selected = true
                                    break@search
                                }
                            }
                        }
                    }
                    if (!selected) continue
                }
                var ins: String = selectedNameIn7z
                    ?: archiveLevels?.last()?.firstOrNull { it is ArchiveFile && it.index == index2 }?.entryName
                    ?: headerStream.getFileName()
                if (!ins.startsWith("/"))
                    ins = "/$ins"
                if (ins.endsWith("/"))
                    ins = ins.substring(0, ins.length - 1)
                val outputExtractPath2 = resolveTargetFile(destination, ins, headerStream.isDirectory(), renameMap)
                try {
                    if (headerStream.isDirectory()) {
                        if (!outputExtractPath2.mkdirs() && !FileUtil.isRestrictedAndroidDir(outputExtractPath2.absolutePath)) {
                            if (FileOps.getOrCreateDocument(outputExtractPath2, false) != null) {
                                if (createDocument(ins)) {
                                    addCreatedPath(outputExtractPath2.absolutePath)
                                }
                            }
                        } else {
                            addCreatedPath(outputExtractPath2.absolutePath)
                        }
                    } else {
                        val parentDir3 = outputExtractPath2.parentFile
                        if (parentDir3 != null && !parentDir3.exists() && !parentDir3.mkdirs()
                            && FileUtil.isRestrictedAndroidDir(parentDir3.absolutePath)) {
                            createDocument(app.util.FileUtils.getDirNameWithoutSlash(ins))
                        }
                        val os = openOutputStream3(outputExtractPath2, extractPath1)
                        if (os == null) throw IOException()
                        val headerStream2 = tarHeader.getInputStream(headerStream)
                        copyWithProgress(os, headerStream2)
                        os.close()
                        headerStream2.close()
                    }
                } catch (ignore: IOException) {
                    ignore.printStackTrace()
                    // Below API 30, an unpersisted removable target aborts first; a wrong zip4j
                    // password deletes the partial file; then the usual API 23 check and error.
                    if (Build.VERSION.SDK_INT < 30 && extractPath1 != null && outputExtractPath2.absolutePath.startsWith(extractPath1) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(outputExtractPath2.absolutePath)))) {
                        sendAbortMessage()
                    } else if (ignore is ArchiveException && ignore.type == ArchiveException.Type.WRONG_PASSWORD) {
                        com.blankj.utilcode.util.FileUtils.delete(outputExtractPath2)
                        sendPasswordError(password != null)
                    } else if (Build.VERSION.SDK_INT < 23) {
                        sendAbortMessage()
                    } else {
                        sendErrorMessage(ignore)
                    }
                    return
                } catch (ignore: SecurityException) {
                    ignore.printStackTrace()
                    if (Build.VERSION.SDK_INT < 30 && extractPath1 != null && outputExtractPath2.absolutePath.startsWith(extractPath1) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(outputExtractPath2.absolutePath)))) {
                        sendAbortMessage()
                    } else if (Build.VERSION.SDK_INT < 23) {
                        sendAbortMessage()
                    } else {
                        sendErrorMessage(ignore)
                    }
                    return
                }
                if (outputExtractPath2.absolutePath.length >= outputExtractPath2.length() + 1) {
                    var path = outputExtractPath2.absolutePath.substring(destination.length + (if (destination.endsWith("/")) 0 else 1))
                    if (path.contains("/")) {
                        path = path.substring(0, path.indexOf("/"))
                    }
                    addCreatedPath(if (destination.endsWith("/")) {
                        destination + path
                    } else {
                        "$destination/$path"
                    })
                } else addCreatedPath(outputExtractPath2.absolutePath)
            }
            IoUtils.closeQuietly(tarHeader)
        }
        sendFinishMessage()
    }

    // Detects the charset of the entry names from their raw bytes
    private fun detectCharset(): Charset {
        // Joins the raw name bytes of every entry into one buffer and asks cpdetector, with
        // JChardet and ASCII detectors, for the codepage. An unknown result or any failure falls
        // back to UTF-8.
        try {
            val source = zipFile
            if (source is LocalFile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val reader = ZipArchiveReader(zipFile.toJavaFile())
                // The first enumeration only sizes the buffer and the second fills it, so the byte
                // array is allocated once at its exact size.
                var sum = 0
                val entryEnum = reader.getEntries()
                while (entryEnum.hasMoreElements()) {
                    sum += entryEnum.nextElement().getRawName().size
                }
                val entryEnum2 = reader.getEntries()
                val bytes = ByteArray(sum)
                var offset = 0
                while (entryEnum2.hasMoreElements()) {
                    val entry2 = entryEnum2.nextElement()
                    System.arraycopy(entry2.getRawName(), 0, bytes, offset, entry2.getRawName().size)
                    offset += entry2.getRawName().size
                }
                val detector = CodepageDetectorProxy.getInstance()
                detector.add(JChardetFacade.getInstance())
                detector.add(ASCIIDetector.getInstance())
                // offset is how many bytes were actually copied, and it is passed as the length
                // the detector may read.
                val detect = detector.detectCodepage(ByteArrayInputStream(bytes), offset)
                if (detect !is UnknownCharset) return detect
            } else {
                // Without a local file on API 24 or later, the names are read with two sequential
                // stream passes over a content: Uri or a file.
                val `is` = if (source.absolutePath2.startsWith("content://")) {
                    MyApplication.getInstance().contentResolver.openInputStream(Uri.parse(zipFile.absolutePath2))
                } else {
                    val file = zipFile.toJavaFile()
                    if (file != null)
                        FileInputStream(file)
                    else
                        null
                }
                if (`is` != null) {
                    val zipStream = ZipInputStream2(BufferedInputStream(`is`))
                    var size = 0
                    while (!worker!!.isInterrupted) {
                        val entry = zipStream.getNextZipEntry() ?: break
                        size += entry.getRawName().size
                    }
                    IoUtils.closeQuietly(zipStream)
                    val bytepart = ByteArray(size)
                    val is2 = if (source.absolutePath2.startsWith("content://")) {
                        MyApplication.getInstance().contentResolver.openInputStream(Uri.parse(zipFile.absolutePath2))
                    } else {
                        val file = zipFile.toJavaFile()
                        if (file != null) FileInputStream(file) else null
                    }
                    val zipStream2 = ZipInputStream2(BufferedInputStream(is2))
                    var offset = 0
                    // If an interruption stops this pass early, offset stays below size and the
                    // unfilled tail of bytepart is not given to the detector.
                    while (!worker!!.isInterrupted) {
                        val entry = zipStream2.getNextZipEntry() ?: break
                        System.arraycopy(entry.getRawName(), 0, bytepart, offset, entry.getRawName().size)
                        offset += entry.getRawName().size
                    }
                    IoUtils.closeQuietly(zipStream2)
                    val detector = CodepageDetectorProxy.getInstance()
                    detector.add(JChardetFacade.getInstance())
                    detector.add(ASCIIDetector.getInstance())
                    val detect = detector.detectCodepage(ByteArrayInputStream(bytepart), offset)
                    if (detect !is UnknownCharset) return detect
                }
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        } catch (ignore: NoSuchMethodError) {
            ignore.printStackTrace()
        }
        return StandardCharsets.UTF_8
    }

    /**
     * Removes a trailing "(...)" so that counted names do not stack. Example: "a(1)" becomes "a",
     * and the next candidate is "a(2)", not "a(1)(2)". "a(b)c" is unchanged because it does not
     * end with ")".
     */
    private fun stripParenthesisSuffix(s: String): String {
        var result = s
        if (s.contains("(") && s.contains(")") && s.endsWith(")")) {
            val start = s.lastIndexOf("(")
            val end = s.lastIndexOf(")")
            if (start >= 0 && start < end) {
                result = s.substring(0, start)
            }
        }
        return result
    }

    /**
     * With sanitizeNames, a name under a selected entry is rebuilt from FileUtils.l of that entry
     * plus the rest of the name; any other name becomes com.blankj.utilcode.util.FileUtils.getFileName(s).
     */
    private fun resolveRootPath(s: String): String {
        // Example: with the selected entryName "/x/docs", the name "/x/docs/a.txt" becomes
        // "/docs/a.txt", so the selected folder is kept and everything above it is dropped.
        selectedNames?.let {
            for (selectedName in it) {
                val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                if (archiveEntry != null) {
                    val entryName = archiveEntry.entryName
                    if (entryName != null && "$s/".startsWith("$entryName/")) {
                        return "/" + com.blankj.utilcode.util.FileUtils.getFileName(entryName) + s.replace(entryName, "")
                    }
                }
            }
        }
        return com.blankj.utilcode.util.FileUtils.getFileName(s)
    }

    private fun getLazyString(lazyString: Lazy<String>): String {
        return lazyString.value
    }

    /**
     * Returns the path of the first removable volume whose path is a prefix of the given path, or
     * null. A non-null result sends writes toward grant checks and SAF documents.
     */
    private fun findStorageRoot(path: String): String? {
        val storageVolumes = StorageUtils.getStorageVolumes()
        storageVolumes?.let {
            for (storageVolume in it) {
                if (storageVolume.isRemovable) {
                    val storagePath = storageVolume.path
                    if (path.startsWith(storagePath)) {
                        return storageVolume.path
                    }
                }
            }
        }
        return null
    }

    /**
     * Matches the recorded path itself or anything below it on a segment boundary, so a recorded
     * /out/ab does not count as being under /out/a.
     */
    private fun isUnderCreatedPath(path: String): Boolean {
        // Iterates a copy, because the worker may add entries while this runs.
        val createSnapshot = ArrayList(createdPaths)
        for (item in createSnapshot) {
            if (item == path || item.startsWith("$path/")) {
                return true
            }
        }
        return false
    }

    /**
     * Opens the output for one file, trying in order: overwrite an existing file, write to a
     * removable volume, create a SAF document in a restricted Android directory, then create a
     * plain file. Null means every route failed; callers turn that into an IOException.
     */
    @Throws(IOException::class)
    private fun openOutputStream3(outputFile: File, extractPath: String?): OutputStream? {
        // An existing file is opened with FileOutputStream, which truncates it. resolveTargetFile
        // has already picked a free name unless it is reusing a directory path.
        if (outputFile.exists()) {
            return BufferedOutputStream(FileOutputStream(outputFile))
        } else if (extractPath != null && outputFile.absolutePath.startsWith(extractPath) && !FileUtil.isRestrictedAndroidDir(destination)) {
            // Direct writes to a removable volume are allowed below API 23 if the volume is
            // writable, and from API 30 on with all-files access to a path in storage. From API 23
            // to 29 they always go through SAF.
            val available = if (Build.VERSION.SDK_INT < 23) {
                app.util.FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(outputFile.absolutePath))
            } else if (Build.VERSION.SDK_INT >= 30) {
                Environment.isExternalStorageManager() && StorageUtils.isInStorage(outputFile)
            } else {
                false
            }
            if (available && outputFile.createNewFile()) {
                return FileOutputStream(outputFile)
            }
            var os: OutputStream? = null
            try {
                // The SAF document is created or found for the file; failures are logged to
                // analytics and give a null stream.
                val contentUri = FileOps.getOrCreateDocument(outputFile, true)
                if (contentUri != null) {
                    os = MyApplication.getInstance().contentResolver.openOutputStream(contentUri)
                }
            } catch (ignore: Exception) {
                ignore.printStackTrace()
                val type = "UnknownException"
                Analytics.trackEvent(type, "ZipOperator: ${ignore.message}")
            }
            return os
        }
        // Inside a restricted Android directory, the file is created as a document under its
        // parent's Uri.
        if (FileUtil.isRestrictedAndroidDir(destination)) {
            val parentPath = app.util.FileUtils.getDirNameWithoutSlash(outputFile.absolutePath)
            val destinationFile = FileUtil.getDocumentUri(parentPath)
            if (destinationFile != null) {
                try {
                    val contentUri = FileOps.createPath(destinationFile, outputFile.name, false)
                    if (contentUri != null) {
                        return MyApplication.getInstance().contentResolver.openOutputStream(contentUri)
                    }
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                    if (ignore is IOException) {
                        // IOException and SecurityException are rethrown so the reader's catch
                        // blocks choose between abort and error; any other exception moves on to
                        // plain file creation.
                        throw ignore
                    } else if (ignore is SecurityException) {
                        throw ignore
                    }
                }
            }
        }
        // createNewFile returns false when the file already exists or cannot be made, and this
        // method then returns null.
        if (outputFile.createNewFile()) {
            return BufferedOutputStream(FileOutputStream(outputFile))
        }
        return null
    }

    /**
     * A "No space left on device" message maps to noSpaceCode, which keeps the dialog open. A null
     * exception or null message gives the generic errorCode.
     */
    private fun sendErrorMessage(exception: Exception?) {
        val msg = Message.obtain()
        if (exception != null && exception.message != null) {
            if (exception.message!!.contains("No space left on device")) {
                msg.what = noSpaceCode
            } else msg.what = errorCode
        } else msg.what = errorCode
        handler.sendMessage(msg)
    }

    /**
     * Deletes what was written but leaves createdPaths filled, unlike sendAbortMessage.
     */
    private fun sendPasswordError(crc2: Boolean) {
        deleteCreatedFiles()
        val msg = Message.obtain()
        msg.obj = crc2
        msg.what = passwordCode
        handler.sendMessage(msg)
    }

    /**
     * Deletion comes before the post, so the files are already removed when onAbort runs.
     */
    private fun sendAbortMessage() {
        deleteCreatedFiles()
        clearCreatedPaths()
        val msg = Message.obtain()
        msg.what = abortCode
        handler.sendMessage(msg)
    }

    /**
     * The interruption flag alone decides between success and cancel. On cancel, the output is
     * deleted and the set cleared before cancelCode reaches handler.
     */
    private fun sendFinishMessage() {
        if (worker!!.isInterrupted) {
            deleteCreatedFiles()
            clearCreatedPaths()
        }
        val msg = Message.obtain()
        msg.what = if (!worker!!.isInterrupted) successCode else cancelCode
        handler.sendMessage(msg)
    }

    /**
     * Must be posted before the first progress message, because handler clamps doneBytes to the
     * current totalBytes.
     */
    private fun sendTotalSize(total: Long) {
        val msg = Message.obtain()
        msg.obj = total
        msg.what = totalSizeCode
        handler.sendMessage(msg)
    }

    /**
     * Copies in 4 KB chunks. Interruption ends the copy without an error and leaves a truncated
     * file; the caller's entry loop then sees the same flag, and sendFinishMessage deletes what
     * this run created. A progress message is posted at most every 500 ms and carries the bytes
     * written since the previous one; any remainder is posted when the copy ends.
     */
    @Throws(IOException::class)
    private fun copyWithProgress(outputStream: OutputStream, inputStream: InputStream) {
        val buffer = ByteArray(4096)
        var pending = 0
        var lastPostTime = 0L
        while (true) {
            val len = inputStream.read(buffer)
            if (len == -1) break
            if (worker!!.isInterrupted) break
            outputStream.write(buffer, 0, len)
            pending += len
            val time = System.currentTimeMillis()
            if (time - lastPostTime > 500L) {
                lastPostTime = time
                postProgress(pending)
                pending = 0
            }
        }
        if (pending > 0) postProgress(pending)
    }

    /**
     * The delta fits in arg1 because copyWithProgress resets pending each time it posts.
     */
    private fun postProgress(bytes: Int) {
        val msg = Message.obtain()
        msg.arg1 = bytes
        msg.what = progressCode
        handler.sendMessage(msg)
    }

    // 处理路径
    fun matchesSelection(fileName: String, selectPath: String): Boolean {
        // An empty name stays empty instead of becoming "/".
        var entryName: String = fileName
        if (!entryName.startsWith("/") && "" != entryName) {
            entryName = "/$entryName"
        }
        if (entryName.endsWith("/")) {
            entryName = entryName.substring(0, entryName.length - 1)
        }
        return entryName == selectPath || (entryName + "/").startsWith("$selectPath/")
    }

    // Maps an entry to its output file, rejecting paths outside the destination and renaming on conflicts
    @Throws(IOException::class)
    fun resolveTargetFile(destination: String?, name: String, isDir: Boolean, renameMap: MutableMap<String, String>): File {
        // Lazy, so resolveRootPath runs only when sanitizeNames is set.
        val rootPath = lazy { resolveRootPath(name) }
        var filePath = if (sanitizeNames) {
            getLazyString(rootPath)
        } else {
            name
        }
        // The same character class as stripIllegalChars, removed before any prefix rewriting or
        // path checks.
        filePath = filePath.replace("[*\\\\\":?<>|]".toRegex(), "")
        // Directories renamed earlier in this run redirect their children. Example: an entry
        // stored as "/photos" → "/photos(1)/" sends "/photos/a.jpg" into "/photos(1)".
        for ((k, v) in renameMap) {
            if (filePath != k && !filePath.startsWith("$k/"))
                continue
            filePath = v + filePath.substring(k.length)
        }
        val outputExtractPath5 = File(destination, filePath)
        val canonicalPath = outputExtractPath5.canonicalPath
        // The entry must resolve, after canonicalisation, to destination itself or to somewhere
        // below it. Any "../" segment that leads out throws ZipSecurityException. The check
        // compares against destination plus a trailing slash, so a sibling such as /out2 does not
        // pass as being inside /out.
        val destinationRoot = if (destination!!.endsWith("/")) destination else "$destination/"
        if (canonicalPath != destination && !canonicalPath.startsWith(destinationRoot)) {
            throw ZipSecurityException("Zip path traversal vulnerability.")
        }
        var target = outputExtractPath5
        // An existing target gets a counted name rather than being overwritten.
        if (target.exists()) {
            // A directory that this run already recorded, or that holds something recorded, is
            // reused as it is, so later entries of the same folder go into it instead of starting
            // a new numbered copy.
            if (isDir && isUnderCreatedPath(target.absolutePath)) {
                return target
            }
            // Leading dots are trimmed before the extension lookup, so a lone leading dot is not
            // taken as an extension separator.
            val fileType2 = FileUtil.getFileExtension(trimLeadingDots(target.name))
            var count: Long = 0
            // Counts up from 1 until a free name is found. Example: when "a.txt" exists,
            // "a(1).txt" is tried, then "a(2).txt" if that also exists.
            do {
                count += 1
                val newName = if (TextUtils.isEmpty(fileType2)) {
                    stripParenthesisSuffix(com.blankj.utilcode.util.FileUtils.getFileName(target.absolutePath)) + "(" + count + ")"
                } else {
                    stripParenthesisSuffix(com.blankj.utilcode.util.FileUtils.getFileNameNoExtension(target.absolutePath)) + "(" + count + ")." + fileType2
                }
                val fileName = com.blankj.utilcode.util.FileUtils.getDirName(target.absolutePath) + newName
                target = File(fileName)
            } while (target.exists())
            // Only directories are added to renameMap, keyed by the requested path; the value is
            // the new path relative to destination with a trailing slash, e.g. "/photos(1)/".
            if (isDir) {
                renameMap[filePath] = target.absolutePath.replace(destination, "") + "/"
            }
        }
        return target
    }

    /**
     * Example: ".bashrc" becomes "bashrc" and "..." becomes ".". The loop keeps at least one
     * character, and a name without a leading dot is returned unchanged.
     */
    private fun trimLeadingDots(name: String): String {
        var after = name
        if (!after.startsWith(".")) {
            return after
        }
        while (after.startsWith(".") && after.length >= 2) {
            after = after.substring(1)
        }
        return after
    }

    /**
     * Must be called before anything else, because every interruption check in the readers
     * dereferences worker with !!. Each call starts a new thread and replaces the stored one.
     */
    fun start() {
        val worker = Thread(this)
        this.worker = worker
        worker.start()
    }

    /**
     * Only sets the interruption flag; the worker notices it at its next check and then cleans up
     * and posts cancelCode.
     */
    override fun onClick(v: View) {
        worker?.interrupt()
        dismissDialogIfShowing()
    }

    /**
     * Called only from handler, once per run, with one terminal method; noSpaceCode calls none of
     * them.
     */
    interface ExtractListener {
        fun onPasswordResult(isCRCWrong: Boolean)
        fun onAbort()
        fun onSuccess(unzipPath: String)
        fun onCancel()
        fun onError()
    }

    /**
     * A password carried by the first selected path that has one replaces the current password
     * before any reader runs.
     */
    override fun run() {
        selectedNames?.let {
            for (selectedName in it) {
                val archiveEntry = ArchiveEntry.factory.parseArchivePath(selectedName)
                val entryPassword = archiveEntry?.password
                if (entryPassword != null) {
                    password = entryPassword
                    break
                }
            }
        }
        val fileType = FileUtil.getFileExtension(zipFile.absolutePath2)
        // Extensions are compared ignoring case. Any extension other than zip, jar, 7z or rar
        // starts no reader, so no message is posted.
        if ("zip".equals(fileType, ignoreCase = true) || "jar".equals(fileType, ignoreCase = true)) {
            val archivePath = ArchiveEntry.factory.buildArchivePath(zipFile, null, null)
            val rootInfo = ArchiveEntry.factory.parseArchivePath(archivePath)
            if (rootInfo != null) {
                password?.let {
                    rootInfo.password = it
                }
                try {
                    // A loading failure is only logged; archiveLevels is still taken from
                    // getEntryLevels.
                    rootInfo.loadEntries()
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                }
                archiveLevels = rootInfo.getEntryLevels()
            }
            try {
                // From API 24 on, with no password and no resolved item in the last level, the
                // commons-compress reader is used; otherwise the zip4j reader in extractEntries
                // runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && (password == null)) {
                    if (archiveLevels?.last()?.firstOrNull { it.isResolved } == null) {
                        extractZipStream()
                        return
                    }
                }
                extractEntries()
            } catch (ignore: IOException) {
                ignore.printStackTrace()
                try {
                    if (ignore.message?.contains("Error on ZipFile unknown archive") == true && zipFile is UriDocumentFile) {
                        extractZipStream(true)
                    } else {
                        extractSevenZip()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (ignore: NoSuchMethodError) {
                try {
                    extractEntries()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } else if ("7z".equals(fileType, ignoreCase = true)) {
            try {
                extractArchiveFile()
            } catch (ignore: IOException) {
                ignore.printStackTrace()
            }

        } else if ("rar".equals(fileType, ignoreCase = true)) {
            extractSevenZip()
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun reportEntries(selected: List<String>) {
        GlobalScope.launch(Dispatchers.IO) {
        }
    }

}
