/*
 * Connects a Dropbox account to the CloudStorage contract. Each operation gets a client through
 * the service getter, calls the Dropbox v2 files, sharing or auth API, and rethrows any
 * DbxException as an IOException with the same message. Listings and metadata lookups become
 * CloudFile objects through two extension functions at the end of the class. These also point
 * image and video entries at thumbnails that getFileLink cached on disk, keyed by a hash of
 * account, path and revision. Transfers report byte counts to the caller's ProgressListener, and
 * uploads over 150 MB go through a chunked upload session.
 */
package app.billing.config

import android.accounts.Account
import com.dropbox.core.v2.sharing.SharedFolderMetadata
import app.cloud.CloudFile
import app.cloud.CloudStorage
import app.cloud.CloudStorage.ProgressListener
import dropbox.DropboxApiWrapper
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import com.dropbox.core.DbxException
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.util.FileUtil
import app.util.FileUtils
import app.util.IoUtils
import com.dropbox.core.v2.files.ThumbnailFormat
import com.dropbox.core.v2.files.ListFolderResult
import com.dropbox.core.v2.files.WriteMode
import com.dropbox.core.v2.files.Metadata
import com.dropbox.core.v2.files.PathOrLink
import com.dropbox.core.v2.files.UploadSessionCursor
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata

class DropBoxDriveHelper(account: Account) : CloudStorage(account) {

    private val dropboxAccount: Account = account

    /**
     * Resolved again on every access, so each call uses whatever client the logger currently holds
     * for this account.
     */
    private val service: DropboxApiWrapper
        get() = MyApplication.getLogger().getCurrentAccount2(dropboxAccount)

    /**
     * The same key is built here and in toDriveFile, so a thumbnail saved by getFileLink is found
     * later when both account strings match; a null account contributes the text "null".
     */
    private fun cacheFileName(account: String?, fileId: String, version: String): String {
        return IoUtils.md5ShortHash(account.toString() + fileId + version) + ".jpg"
    }

    /**
     * Calls itself with each continuation cursor while hasMore is true, so the returned list holds
     * every page, and each extra page adds one level of recursion; folder is only read on the
     * first call, when pageToken is null.
     */
    private fun listEntries(folder: String?, pageToken: String?): List<CloudFile> {
        return try {
            val result: ListFolderResult
            result = if (pageToken == null) {
                service.client.files().listFolder(folder)
            } else {
                service.client.files().listFolderContinue(pageToken)
            }
            val files = arrayListOf<CloudFile>()
            for (item in result.entries) {
                files.add(item.toDriveFile())
            }
            if (result.hasMore) {
                files.addAll(listEntries(null, result.cursor))
            }
            files
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun exportFile(id: String, mimeType: String, outputStream: OutputStream, listener: ProgressListener?) {

    }

    /**
     * The source stream comes from openStream, and the adapter forwards IoUtils progress counts to
     * the listener, which may be null.
     */
    override fun downloadFile(id: String, outputStream: OutputStream, listener: ProgressListener?) {
        val source = openStream(id)
        IoUtils.copyWithProgress(source, outputStream, ProgressCallbackAdapter(listener))
        IoUtils.closeQuietly(source)
    }

    /**
     * Uses copyV2, so the entry is copied to "dirId/name" while the original stays where it was.
     */
    override fun updateMetadata(id: String, name: String, dirId: String) {
        try {
            service.client.files().copyV2(id, "$dirId/$name")
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun deleteFile(id: String) {
        try {
            service.client.files().deleteV2(id)
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    /**
     * Returns the number of entries in the folder, summed over every page that listFolderContinue
     * returns, and not a revision number.
     */
    override fun getRevision(folderId: String): Int {
        try {
            var total = 0
            var result = service.client.files().listFolder(folderId)
            total += result.entries.size
            while (result.hasMore) {
                result = service.client.files().listFolderContinue(result.cursor)
                total += result.entries.size
            }
            return total
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun openExportStream(id: String, mimeType: String): InputStream? {
        return null
    }

    override fun openStream(id: String): InputStream {
        return try {
            service.client.files().download(id).inputStream
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    /**
     * Expects a header-style value such as "bytes=10-19", which gives start 10 and a length of 19
     * - 10 + 1 = 10 bytes; input without "=" or "-" fails on the index before any request is made.
     */
    override fun openThumbnailStream(id: String, range: String): InputStream {
        val parts = range.split("=")[1].split("-")
        val start = parts[0].toLong()
        val end = parts[1].toLong()
        return try {
            service.client.files().downloadBuilder(id).range(start, end - start + 1).start().inputStream
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    /**
     * Writes the JPEG thumbnail into the cache directory and returns its path; a null stream falls
     * back to the superclass link, and a Dropbox error deletes any partly written file before
     * rethrowing.
     */
    override fun getFileLink(driveFile: CloudFile): String {
        val file = File(MyApplication.helper.instance.cacheDir, cacheFileName(driveFile.account?.toString(), driveFile.id, driveFile.version))
        try {
            val result = service.client.files().getThumbnailV2Builder(PathOrLink.path(driveFile.id)).withFormat(ThumbnailFormat.JPEG).start().inputStream ?: return super.getFileLink(driveFile)
            result.use {inputStream ->
                FileOutputStream(file).use {os ->
                    IoUtils.copy(inputStream, os)
                }
            }
            return file.absolutePath
        } catch (e: DbxException) {
            e.printStackTrace()
            file.delete()
            throw IOException(e.message)
        }
    }

    /**
     * Only UnknownHostException, or an IOException whose message contains "NetworkError" or
     * "Unable to resolve host", shows the toast; every other exception is ignored here.
     */
    override fun handleException(exception: Exception) {
        if (exception is UnknownHostException || (exception is IOException && (exception.message != null && exception.message!!.contains("NetworkError") || exception.message != null && exception.message!!.contains("Unable to resolve host")))) {
            // The toast is posted to the main dispatcher because this method can be reached from
            // IO threads, as in revokeAccess.
            GlobalScope.launch(Dispatchers.Main) { ToastUtils2.show(R.string.nm) }
        }
    }

    private fun reportProgress(listener: ProgressListener?, writtenBytes: Long) {
        listener?.onBytes(writtenBytes)
    }

    @Throws(IOException::class)
    override fun listFiles(folder: String?): List<CloudFile> {
        val files = arrayListOf<CloudFile>()
        // A null folder is passed as the empty string, which the Dropbox API treats as the root.
        val entries = listEntries(folder ?: "", null)
        files.addAll(entries)
        return files
    }

    @Throws(IOException::class)
    override fun getFile(fileId: String): CloudFile {
        return try {
            // An empty id returns a blank entry without any API call.
            if (fileId.isEmpty()) return DefaultPurchaseConfig()
            service.client.files().getMetadata(fileId).toDriveFile()
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    /**
     * If the error message contains "conflict", the folder is treated as already existing and the
     * path built from the inputs is returned; folder null with dirName "A" gives "/A".
     */
    override fun createFolder(dirName: String, folder: String?): String {
        return try {
            (service.client.files().createFolderV2("${folder ?: ""}/$dirName").metadata.pathDisplay)
        } catch (e: DbxException) {
            e.printStackTrace()
            if (e.message != null && e.message!!.contains("conflict")) {
                return "${folder ?: ""}/$dirName"
            }
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun writeContent(path: String, fileName: String) {
        try {
            // Renames in place: the entry moves to fileName inside the directory that
            // getDirNameWithoutSlash derives from path.
            service.client.files().moveV2(path, FileUtils.getDirNameWithoutSlash(path) + "/" + fileName)
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun revokeAccess(activity: androidx.fragment.app.FragmentActivity?, account: Account) {
        // Runs in GlobalScope on the IO dispatcher, so this returns before the token is revoked;
        // failures go to handleException and are not thrown to the caller.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                service.client.auth().tokenRevoke()
            } catch (e: DbxException) {
                e.printStackTrace()
                handleException(IOException(e.message))
            }
        }
    }

    override fun listRootFiles(): List<CloudFile> {
        return try {
            // Maps only the entries of this single listFolders response; no continuation cursor is
            // followed.
            val result = service.client.sharing().listFolders().entries
            val folders = arrayListOf<CloudFile>()
            result.forEach {
                folders.add(it.toFolderEntry())
            }
            folders
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    private fun reportProgressAlt(listener: ProgressListener?, writtenBytes: Long) {
        listener?.onBytes(writtenBytes)
    }

    /**
     * Uploads to id as the full Dropbox path, overwriting any existing file, and returns true
     * whenever the SDK returns metadata.
     */
    override fun createFile(id: String, name: String, inputStream: InputStream?, size: String?, folder: String?, listener: ProgressListener?): Boolean {
        return try {
            val response = service.client.files().uploadBuilder(id).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream) {
                reportProgress(listener, it)
            }
            response != null
        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun uploadFile(name: String, size: Long, inputStream: InputStream?, mimeType: String?, folder: String?, listener: ProgressListener?, isBackUp: Boolean): String {
        try {
            // A null stream becomes an empty one, so a small upload still creates a zero-byte
            // file.
            var sourceInput: InputStream? = inputStream
            if (sourceInput == null) {
                sourceInput = ByteArrayInputStream(ByteArray(0))
            }

            val metadata: FileMetadata

            // Files above 150 MB go through an upload session in chunks
            if (size > 150 * 1024 * 1024) {
                // The session is opened with no data, so every byte goes through the append calls
                // that follow.
                val uploadBuilder = service.client.files().uploadSessionStart()
                val uploadSession = uploadBuilder.finish()
                var sessionId = uploadSession.sessionId

                var offset: Long = 0

                while (offset < size) {
                    // Each chunk is at most 4 MB. For size 157,286,401 (150 MB plus one byte)
                    // there are 37 full chunks of 4,194,304 bytes and a last chunk of 2,097,153
                    // bytes.
                    val chunkSize = min(size - offset, 4L * 1024 * 1024).toInt() // 4 MB
                    val buffer = ByteArray(chunkSize)
                    var filled = 0
                    // A single read may return fewer bytes than requested, so reading repeats
                    // until the chunk is full or the stream reports end with -1.
                    while (filled < chunkSize) {
                        val n = sourceInput.read(buffer, filled, chunkSize - filled)
                        if (n < 0) break
                        filled += n
                    }

                    // The cursor offset has to equal the total bytes already appended, so offset
                    // is only advanced after the append succeeds.
                    val cursor = UploadSessionCursor(sessionId, offset)
                    service.client.files().uploadSessionAppendV2(cursor).uploadAndFinish(ByteArrayInputStream(buffer))

                    // Reports the offset before this chunk is added, so the first report is 0 and
                    // the last is the start of the final chunk.
                    listener?.onBytes(offset)
                    offset += chunkSize
                }

                val commitInfo = com.dropbox.core.v2.files.CommitInfo.newBuilder("${folder ?: ""}/$name")
                    .withMode(WriteMode.OVERWRITE)
                    .build()

                // At this point offset equals size, which is the total length the finish call
                // commits to the target path.
                val finalCursor = UploadSessionCursor(sessionId, offset)

                metadata = service.client.files().uploadSessionFinish(finalCursor, commitInfo).finish()
            } else {
                metadata = service.client.files().uploadBuilder("${folder ?: ""}/$name").withMode(WriteMode.OVERWRITE).uploadAndFinish(sourceInput) {
                    reportProgressAlt(listener, it)
                }
            }

            return metadata.id

        } catch (e: DbxException) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    /**
     * Bridges the IoUtils callback to the CloudStorage listener and does nothing when no listener
     * was given.
     */
    private class ProgressCallbackAdapter(private val listener: ProgressListener?) : IoUtils.ProgressListener {
        override fun onProgress(bytesWritten: Long) {
            if (listener != null) listener.onBytes(bytesWritten)
        }
    }

    /**
     * The id is the display path, so other methods pass it straight to the API as a path. mimeType
     * gets the parent directory of the lowercase path, and createdTime gets the file size in
     * bytes.
     */
    private fun Metadata.toDriveFile(): CloudFile {
        val file = DefaultPurchaseConfig()
        file.storage = this@DropBoxDriveHelper
        file.id = this.pathDisplay
        file.mimeType = com.blankj.utilcode.util.FileUtils.getDirName(this.pathLower)
        file.name = this.name

        // Files get isStarred false and a real revision, while folders get isStarred true, zero
        // size, modifiedTime -1 and version "0".
        if (this is FileMetadata) {
            file.isStarred = false
            file.createdTime = this.size
            file.webUrl = FileUtil.getMimeType(this.name)
            file.modifiedTime = this.serverModified.time
            file.version = this.rev
            // The entry is pinned unless sharingInfo is non-null and its readOnly is true.
            file.setPinned(!(this.sharingInfo != null && this.sharingInfo.readOnly == true))

            // A preview URL wins. Otherwise images and videos get the cached thumbnail path if
            // getFileLink already wrote it, or the literal "GET" if it has not.
            if (this.previewUrl != null) {
                file.thumbnailUrl = this.previewUrl
            } else if (FileUtil.isVideo(this.name) || FileUtil.isImage(this.name)) {
                val cached = File(MyApplication.helper.instance.cacheDir, cacheFileName(dropboxAccount.toString(), file.id, file.version))
                file.thumbnailUrl = if (cached.exists()) cached.absolutePath else "GET"
            }

        } else if (this is FolderMetadata) {
            file.isStarred = true
            file.createdTime = 0
            file.modifiedTime = -1
            file.version = "0"
            file.setPinned(true)
        }

        return file
    }

    /**
     * Shared folders get the same fixed folder values as in toDriveFile, and their mimeType is the
     * directory part of previewUrl.
     */
    private fun SharedFolderMetadata.toFolderEntry(): CloudFile {
        val file = DefaultPurchaseConfig()
        file.storage = this@DropBoxDriveHelper
        // When pathLower is null the id starts with "/", for example "/name".
        file.id = "${pathLower ?: ""}/${name}"
        file.isStarred = true
        file.createdTime = 0
        file.modifiedTime = -1
        file.version = "0"
        file.setPinned(true)
        file.mimeType = com.blankj.utilcode.util.FileUtils.getDirName(this.previewUrl)
        file.name = this.name
        return file
    }
}
