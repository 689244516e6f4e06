/*
 * Adapts a device path to the Apache FtpServer FtpFile interface so the FTP server can list, read,
 * write, move and delete files on local storage. Each query builds a new LocalFile from the stored
 * path, so nothing about the file is cached between calls. mkdir, uploads, delete and move all
 * depend on isWritable, which asks the FTP user to authorize a WriteRequest for the path. Uploads
 * on Android 6 to 10 to removable or primary-volume paths go through a content Uri instead of a
 * FileOutputStream. Listings wrap each child in a new entry that shares the same user.
 */
package app.fileexplore

import android.net.Uri
import android.os.Build
import app.model.LocalFile
import app.util.CommonUtils
import app.util.FileOps
import app.util.StorageUtils
import app.util.ParcelFdKt.openFileChannel
import filemanger.manager.iostudio.manager.MyApplication
import fragment.DeleteOperation
import fragment.FileCreator
import fragment.RenameChecker
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import org.apache.ftpserver.ftplet.AuthorizationRequest
import org.apache.ftpserver.ftplet.FtpFile
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.usermanager.impl.WriteRequest
import org.json.JSONException

/**
 * Identity is the path string alone: equals, hashCode and compareTo ignore the user, so two
 * entries for one path under different users are equal.
 */
class FileWrapperEntry  constructor(private val path: String,private val user: User) : Comparable<FtpFile>, FtpFile {
    companion object {
        /** Set by FtpService when it starts: with the show-hidden setting on, listings include hidden files. */
        @JvmStatic
        var showHidden = false
    }

    @Override
    override fun getAbsolutePath(): String {
        return path
    }

    @Override
    override fun getOwnerName(): String {
        return "user"
    }

    @Override
    override fun getGroupName(): String {
        return "group"
    }

    @Override
    override fun isHidden(): Boolean {
        // A path counts as hidden only while showHidden is off and CommonUtils finds a hidden
        // segment in it.
        return !showHidden && CommonUtils.hasHiddenPathSegment(path)
    }

    @Override
    override fun getPhysicalFile(): LocalFile {
        return LocalFile(path);
    }

    @Override
    override fun isReadable(): Boolean {
        return getPhysicalFile().canRead();
    }

    @Override
    override fun isDirectory(): Boolean {
        return getPhysicalFile().isDirectory()
    }

    @Override
    override fun isFile(): Boolean {
        return getPhysicalFile().isFile()
    }

    @Override
    override fun getLinkCount(): Int {
        // The counts are fixed: 3 for directories and 1 for everything else, not read from the
        // file system.
        return if (isDirectory()) 3 else 1
    }

    @Override
    override fun getName(): String {
        return getPhysicalFile().getName()
    }

    @Override
    override fun getLastModified(): Long {
        // An IOException is logged and reported as time 0 rather than failing the listing.
        return try {
            getPhysicalFile().lastModified()
        } catch (e: IOException) {
            e.printStackTrace()
            0
        }
    }

    @Override
    override fun setLastModified(time: Long): Boolean {
        // Modification times cannot be set through this entry, so the request always reports
        // failure.
        return false
    }

    @Override
    override fun getSize(): Long {
        return try {
            getPhysicalFile().length()
        } catch (e: IOException) {
            e.printStackTrace()
            0
        }
    }

    @Override
    override fun mkdir(): Boolean {
        // Denied writes return false without touching storage. Otherwise the result is true unless
        // FileCreator.checkExists throws an IOException.
        return if (isWritable()) {
            try {
                FileCreator().checkExists(getPhysicalFile())
                true
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        } else false

    }

    @Override
    @Throws(IOException::class)
    override fun createOutputStream(offset: Long): OutputStream? {

        if (!isWritable()) {
            throw IOException("Not writable: $path")
        }

        // Android 6 to 10: such paths are written through a document Uri
        val sdkInt = Build.VERSION.SDK_INT
        // The range covers API 23 through 29 inclusive, and applies only to paths on removable
        // storage or the primary volume.
        val writesViaSaf = sdkInt >= 23 && sdkInt < 30 &&
                (StorageUtils.isUnderRemovableStorage(path) || StorageUtils.isPrimaryVolumePath(LocalFile(path)))
        // Offset 0 starts the file over: a FileOutputStream opened without append replaces any
        // existing content.
        return if (offset == 0L) {
            if (writesViaSaf) {
                val treeUri: Uri? = FileOps.findTreeUri(path)
                // A tree Uri found for the path is preferred; otherwise FileOps supplies a
                // document for the file. A null Uri yields a null stream.
                val outUri: Uri? = treeUri ?: FileOps.getOrCreateDocument(File(path), true)
                outUri?.let { MyApplication.helper.getInstance().getContentResolver().openOutputStream(it) }
            } else {
                val out = getPhysicalFile().toJavaFile()?.let { FileOutputStream(it) }
                out
            }
        } else {
            if (!writesViaSaf) {
                // Append mode keeps the existing bytes, and the channel below then trims or
                // extends the file to match the offset.
                val fileOutputStream = getPhysicalFile().toJavaFile()?.let { FileOutputStream(it, true) } ?: return null
                val channel = fileOutputStream.getChannel()
                if (channel != null) {
                    try {
                        val size = channel.size()
                        // Example: with size 100 and offset 40, the file is cut to 40 bytes and
                        // writing resumes at byte 40. With offset 100, nothing is cut.
                        if (offset <= size) {
                            if (offset < size) channel.truncate(offset)

                            channel.position(offset)

                        } else {
                            // Append mode writes at the end, so zeros fill the gap up to the offset.
                            var remaining = offset - size
                            // Example: with size 100 and offset 20000, the 19900-byte gap is
                            // written as 8192, 8192 and 3516 zero bytes. The loop also repeats if
                            // a write takes fewer bytes than offered.
                            while (remaining > 0) {
                                remaining -= channel.write(ByteBuffer.allocate(minOf(remaining, 8192L).toInt()))
                            }
                        }

                    } catch (e: Throwable) {
                        // Closing the channel before rethrowing releases the descriptor that the
                        // stream opened.
                        channel.close()
                        throw e
                    }
                }
                fileOutputStream
            } else {
                val treeUri: Uri? = FileOps.findTreeUri(path)
                if (treeUri != null) {
                    // The tree Uri is opened read-write; a null descriptor makes the whole result
                    // null.
                    MyApplication.helper.getInstance().getContentResolver().openFileDescriptor(treeUri, "rw")
                        ?.let {
                            val fileChannel = openFileChannel(
                                FileChannel::class,
                                it,
                                "rw"
                            )
                            try {
                                val size = fileChannel.size()
                                if (offset <= size) {
                                    if (offset < size) {
                                        fileChannel.truncate(offset)
                                    }
                                    fileChannel.position(offset)
                                } else {
                                    // Past the end, a single zero byte at offset minus 1 grows the
                                    // file to exactly offset bytes. Example: size 10 and offset 50
                                    // write one byte at 49, leaving size 50 and position 50.
                                    fileChannel.position(offset - 1)
                                    fileChannel.write(ByteBuffer.allocate(1))
                                }
                                // The returned stream writes through the already positioned
                                // channel.
                                Channels.newOutputStream(fileChannel)
                            } catch (e: Throwable) {
                                fileChannel.close()
                                throw e
                            }
                        }
                } else null
            }
        }
    }

    @Override
    @Throws(IOException::class)
    override fun createInputStream(offset: Long): InputStream? {
        // A path with no java.io.File yields a null stream.
        val fileInputStream = getPhysicalFile().toJavaFile()?.let { FileInputStream(it) }
        if (offset != 0L && fileInputStream != null) {
            fileInputStream.getChannel()?.let {
                try {
                    // Moving the position past the end is allowed; reads from there return end of
                    // stream.
                    it.position(offset)
                } catch (e: Throwable) {
                    it.close()
                    throw e
                }
            }
        }
        return fileInputStream
    }

    @Override
    override fun isWritable(): Boolean {
        // authorize returns null when the user may not write this path.
        val authorization: AuthorizationRequest? = user.authorize(WriteRequest(path))
        // Once authorized, a missing file counts as writable, so new uploads and directories are
        // allowed. An existing file must also pass canWrite.
        return authorization != null && (!doesExist() || getPhysicalFile().canWrite())
    }

    @Override
    override fun isRemovable(): Boolean {
        // Deletion and moves use the same permission as writing.
        return isWritable()
    }

    @Override
    override fun delete(): Boolean {
        val removable = isRemovable()
        if(removable){
            try {
                // The result is true unless DeleteOperation.canDeleteAll throws an IOException;
                // any other exception propagates.
                DeleteOperation().canDeleteAll(listOf(getPhysicalFile()))
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    @Override
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only another FileWrapperEntry can be equal, even though FtpFile would allow other
        // implementations.
        if (other == null || javaClass != other.javaClass) return false
        val that: FtpFile = other as FtpFile
        return path.equals(that.getAbsolutePath())
    }

    @Override
    override fun hashCode(): Int {
        return path.hashCode()
    }

    @Override
    override operator fun compareTo(other: FtpFile): Int {
        // Paths are ordered lexicographically by their strings.
        return path.compareTo(other.getAbsolutePath())
    }

    @Override
    override fun listFiles(): List<FtpFile>? {
        return try {
            val result: ArrayList<FtpFile> = ArrayList<FtpFile>()
            // Each child keeps its full path and inherits this entry's user, so permission checks
            // stay the same down the tree.
            for (fileWapper in getPhysicalFile().listFiles()) {
                result.add(FileWrapperEntry(fileWapper.getPath(), user))
            }
            // The listing is returned as a read-only copy; an IOException while listing gives null
            // instead.
            result.toList()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    @Override
    override fun doesExist(): Boolean {
        return getPhysicalFile().exists()
    }

    @Override
    @Throws(JSONException::class)
    override fun move(destination: FtpFile): Boolean {
        val removable = isRemovable()
        // A move needs write permission on both the source and the destination entry.
        if(removable && destination.isWritable()){
            try {
                // The result is true unless RenameChecker throws an IOException, which is logged
                // before false is returned.
                RenameChecker().canRenameTo(getPhysicalFile(), destination.getPhysicalFile() as LocalFile)
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

}
