package app.billing.config

import android.accounts.Account
import c5.u_2
import app.cloud.CloudFile
import app.cloud.CloudStorage
import com.blankj.utilcode.util.e_2
import dropbox.DropboxApiWrapper
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import i4.j_2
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
import z4.c1_2
import z4.i0_2
import z4.i2_2
import z4.m0_2
import z4.q0_2
import z4.q1_2
import z4.t_2
import z4.w_2

class DropBoxDriveHelper(account: Account) : CloudStorage(account) {

    private val dropboxAccount: Account = account

    private val service: DropboxApiWrapper
        get() = MyApplication.getLogger().getCurrentAccount2(dropboxAccount)

    private fun cacheFileName(account: String?, fileId: String, version: String): String {
        // The name depends on the account, the id and the version, so a new version maps to a
        // different cache file. getFileLink and toDriveFile must build the same name, or a cached
        // thumbnail is never found.
        return IoUtils.md5ShortHash(account.toString() + fileId + version) + ".jpg"
    }

    private fun listEntries(folder: String?, pageToken: String?): List<CloudFile> {
        return try {
            val result: i0_2
            // The first page is requested by folder and later pages by cursor. That is why the
            // recursive call passes a null folder: the cursor alone carries the position.
            result = if (pageToken == null) {
                service.client.b().n(folder)
            } else {
                service.client.b().p(pageToken)
            }
            val files = arrayListOf<CloudFile>()
            for (item in result.b()) {
                files.add(item.toDriveFile())
            }
            if (result.c()) {
                // Each further page adds one level of recursion, and the pages are appended in
                // order.
                files.addAll(listEntries(null, result.a()))
            }
            files
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun exportFile(id: String, mimeType: String, outputStream: OutputStream, listener: ProgressListener?) {

    }

    override fun downloadFile(id: String, outputStream: OutputStream, listener: ProgressListener?) {
        val source = openStream(id)
        IoUtils.copyWithProgress(source, outputStream, ProgressCallbackAdapter(listener))
        IoUtils.closeQuietly(source)
    }

    override fun updateMetadata(id: String, name: String, dirId: String) {
        try {
            service.client.b().a(id, "$dirId/$name")
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun deleteFile(id: String) {
        try {
            service.client.b().e(id)
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun getRevision(folderId: String): Int {
        try {
            var total = 0
            // This counts the entries across every page, not a revision number.
            var result = service.client.b().n(folderId)
            total += result.b().size
            while (result.c()) {
                result = service.client.b().p(result.a())
                total += result.b().size
            }
            return total
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun openExportStream(id: String, mimeType: String): InputStream? {
        return null
    }

    override fun openStream(id: String): InputStream {
        return try {
            service.client.b().g(id).c()
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun openThumbnailStream(id: String, range: String): InputStream {
        // The range is expected as "unit=start-end" with an inclusive end, so "bytes=0-1023" gives
        // start 0 and end 1023, and the requested length is 1023 - 0 + 1 = 1024 bytes. Any other
        // shape fails here with an index or number-format exception before any network call.
        val parts = range.split("=")[1].split("-")
        val start = parts[0].toLong()
        val end = parts[1].toLong()
        return try {
            service.client.b().i(id).b(start, end - start + 1).c().c()
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun getFileLink(driveFile: CloudFile): String {
        val file = File(MyApplication.helper.instance.cacheDir, cacheFileName(driveFile.account?.toString(), driveFile.id, driveFile.version))
        try {
            // A null thumbnail stream falls back to the base link, and no cache file is written.
            val result = service.client.b().m(q0_2.d(driveFile.id)).d(c1_2.JPEG).c().c() ?: return super.getFileLink(driveFile)
            result.use {inputStream ->
                FileOutputStream(file).use {os ->
                    IoUtils.copy(inputStream, os)
                }
            }
            return file.absolutePath
        } catch (e: j_2) {
            e.printStackTrace()
            // This removes a partly written file, so the exists() check in toDriveFile does not
            // pick up a truncated thumbnail.
            file.delete()
            throw IOException(e.message)
        }
    }

    override fun handleException(exception: Exception) {
        // Only unknown-host errors, or IO messages that mention a network error or an unresolved
        // host, show a toast. All other exceptions are ignored here.
        if (exception is UnknownHostException || (exception is IOException && (exception.message != null && exception.message!!.contains("NetworkError") || exception.message != null && exception.message!!.contains("Unable to resolve host")))) {
            GlobalScope.launch(Dispatchers.Main) { ToastUtils2.show(R.string.nm) }
        }
    }

    private fun reportProgress(listener: ProgressListener?, writtenBytes: Long) {
        listener?.onBytes(writtenBytes)
    }

    @Throws(IOException::class)
    override fun listFiles(folder: String?): List<CloudFile> {
        val files = arrayListOf<CloudFile>()
        // A null folder is sent as the empty path.
        val entries = listEntries(folder ?: "", null)
        files.addAll(entries)
        return files
    }

    @Throws(IOException::class)
    override fun getFile(fileId: String): CloudFile {
        return try {
            // An empty id returns a blank entry without any request.
            if (fileId.isEmpty()) return DefaultPurchaseConfig()
            service.client.b().j(fileId).toDriveFile()
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun createFolder(dirName: String, folder: String?): String {
        return try {
            (service.client.b().c("${folder ?: ""}/$dirName").a().b())
        } catch (e: j_2) {
            e.printStackTrace()
            // A "conflict" error is treated as success and returns the same path the create would
            // have used.
            if (e.message != null && e.message!!.contains("conflict")) {
                return "${folder ?: ""}/$dirName"
            }
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun writeContent(path: String, fileName: String) {
        try {
            service.client.b().r(path, FileUtils.normalizePath(path) + "/" + fileName)
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    override fun revokeAccess(activity: androidx.fragment.app.FragmentActivity?, account: Account) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                service.client.a().a()
            } catch (e: j_2) {
                e.printStackTrace()
                throw IOException(e.message)
            }
        }
    }

    override fun listRootFiles(): List<CloudFile> {
        return try {
            val result = service.client.c().a().a()
            val folders = arrayListOf<CloudFile>()
            result.forEach {
                folders.add(it.toFolderEntry())
            }
            folders
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    private fun reportProgressAlt(listener: ProgressListener?, writtenBytes: Long) {
        listener?.onBytes(writtenBytes)
    }

    override fun createFile(id: String, name: String, inputStream: InputStream?, size: String?, folder: String?, listener: ProgressListener?): Boolean {
        return try {
            val response = service.client.b().u(id).d(i2_2.d).b(inputStream) {
                reportProgress(listener, it)
            }
            // A non-null upload response counts as success.
            response != null
        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    @Throws(IOException::class)
    override fun uploadFile(name: String, size: Long, inputStream: InputStream?, mimeType: String?, folder: String?, listener: ProgressListener?, isBackUp: Boolean): String {
        try {
            var sourceInput: InputStream? = inputStream
            if (sourceInput == null) {
                // A null source becomes an empty stream, so both upload paths always get a
                // non-null stream.
                sourceInput = ByteArrayInputStream(ByteArray(0))
            }

            val metadata: t_2

            // Files above 150 MB go through an upload session in chunks
            if (size > 150 * 1024 * 1024) {
                val uploadBuilder = service.client.b().z()
                val uploadSession = uploadBuilder.c()
                var sessionId = uploadSession.a()

                var offset: Long = 0

                while (offset < size) {
                    // Each chunk is at most 4 MB, and only the last one is shorter. For a size of
                    // 157286401 bytes, 37 full chunks cover 155189248 bytes and the last chunk is
                    // 2097153 bytes.
                    val chunkSize = min(size - offset, 4L * 1024 * 1024).toInt() // 4 MB
                    val buffer = ByteArray(chunkSize)
                    sourceInput.read(buffer)

                    val cursor = q1_2(sessionId, offset)
                    service.client.b().w(cursor).g(ByteArrayInputStream(buffer))

                    // The value passed is the offset before this chunk is added, so progress
                    // always trails the bytes actually sent by one chunk.
                    listener?.onBytes(offset)
                    offset += chunkSize
                }

                val commitInfo = z4.a_2.a("${folder ?: ""}/$name")
                    .b(i2_2.d)
                    .a()

                // After the loop the offset equals size, because the chunk lengths add up exactly
                // to it. The session is committed at that end position.
                val finalCursor = q1_2(sessionId, offset)

                metadata = service.client.b().x(finalCursor, commitInfo).c()
            } else {
                metadata = service.client.b().u("${folder ?: ""}/$name").d(i2_2.d).b(sourceInput) {
                    reportProgressAlt(listener, it)
                }
            }

            return metadata.f()

        } catch (e: j_2) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    private class ProgressCallbackAdapter(private val listener: ProgressListener?) : IoUtils.ProgressListener {
        override fun onBytes(bytesWritten: Long) {
            if (listener != null) listener.onBytes(bytesWritten)
        }
    }

    private fun m0_2.toDriveFile(): CloudFile {
        val file = DefaultPurchaseConfig()
        file.storage = this@DropBoxDriveHelper
        file.id = this.b()
        file.mimeType = e_2.h(this.c())
        file.name = this.a()

        if (this is t_2) {
            file.isStarred = false
            file.createdTime = this.j()
            file.webUrl = FileUtil.getMimeType(this.a())
            file.modifiedTime = this.i().time
            file.version = this.h()
            // The entry is pinned unless e() is non-null and its a() is true.
            file.setPinned(!(this.e() != null && this.e().a() == true))

            if (this.g() != null) {
                file.thumbnailUrl = this.g()
            } else if (FileUtil.isVideo(this.a()) || FileUtil.isImage(this.a())) {
                val cached = File(MyApplication.helper.instance.cacheDir, cacheFileName(dropboxAccount.toString(), file.id, file.version))
                // When nothing is cached yet, the URL is the literal "GET" instead of a file path.
                file.thumbnailUrl = if (cached.exists()) cached.absolutePath else "GET"
            }

        } else if (this is w_2) {
            file.isStarred = true
            file.createdTime = 0
            file.modifiedTime = -1
            file.version = "0"
            file.setPinned(true)
        }

        return file
    }

    private fun u_2.toFolderEntry(): CloudFile {
        val file = DefaultPurchaseConfig()
        file.storage = this@DropBoxDriveHelper
        // When b() is null the id starts with "/", for example "/name".
        file.id = "${b() ?: ""}/${a()}"
        file.isStarred = true
        file.createdTime = 0
        file.modifiedTime = -1
        file.version = "0"
        file.setPinned(true)
        file.mimeType = e_2.h(this.c())
        file.name = this.a()
        return file
    }
}
