/*
 * Lists and extracts the entries of a 7-Zip-JBinding archive that is stored as a local file.
 * loadEntries reads each item's path, folder flag, time, size and encryption flag, and normalizes
 * the path to have a leading slash and no trailing one. It then files the entry into entryLevels
 * by depth, first creating any missing parent folders. Reading one entry goes through
 * extractStream, which reopens the archive and finds the item whose normalized path matches. It
 * then either pipes that item's data out from a background coroutine or, for a password check,
 * writes a few chunks to a scratch file.
 */
package archive

import android.os.Build
import app.archive.ArchiveEntry
import app.archive.ArchiveException
import items.FlaggedItem
import items.PlainItem
import app.model.FileItem
import app.model.LocalFile
import app.util.FileUtil
import app.util.IoUtils
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.SevenZipException
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList

/**
 * Each instance is one archive entry. All entries built by one loadEntries call share the same
 * entryLevels list, whose index n holds the entries that are n folders deep.
 */
class SevenZipFile : ArchiveEntry {

    @Throws(ArchiveException::class, PlainItem::class)
    override fun loadEntries() {
        try {
            // Only LocalFile origins can be opened; any other origin throws
            // PlainItem.
            val javaFile = (origin as? LocalFile ?: throw PlainItem()).toJavaFile()

            val stream: RandomAccessFileInStream
            try {
                // The archive is opened read-only. If the file is missing, the method returns and
                // leaves entryLevels as it was.
                stream = RandomAccessFileInStream(RandomAccessFile(javaFile, "r"))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return
            }
            // A fresh list replaces any earlier listing before reading starts.
            entryLevels = LinkedList<ArrayList<ArchiveEntry>>()
            try {
                // OpenCallback receives the entry's password so that encrypted archive headers can
                // be read. A null archive leaves entryLevels empty.
                val inArchive = SevenZip.openInArchive(null, stream, OpenCallback(password))
                if (inArchive != null) {
                    val itemCount = inArchive.numberOfItems
                    for (num in 0 until itemCount) {
                        // Missing properties fall back to an empty path, not a folder, size 0 and
                        // not encrypted.
                        var pathName = inArchive.getProperty(num, PropID.PATH) as? String ?: ""
                        val isDir = inArchive.getProperty(num, PropID.IS_FOLDER) as? Boolean ?: false
                        // The modification time is preferred and the creation time is used
                        // otherwise. -1 stands for no time at all.
                        val lastModTime = (inArchive.getProperty(num, PropID.LAST_MODIFICATION_TIME) as? Date)
                                ?: (inArchive.getProperty(num, PropID.CREATION_TIME) as? Date)
                        val lastModifiedDate = lastModTime?.time ?: -1L
                        val size = inArchive.getProperty(num, PropID.SIZE) as? Long ?: 0L
                        val isEncrypted = inArchive.getProperty(num, PropID.ENCRYPTED) as? Boolean
                                ?: false

                        // For example, "docs/sub/" becomes "/docs/sub/" and then "/docs/sub". An
                        // empty path stays empty.
                        if (!pathName.startsWith("/")  && "" != pathName) {
                            pathName = "/$pathName"
                        }
                        if (pathName.endsWith("/")) {
                            pathName = pathName.substring(0, pathName.length - 1)
                        }
                        // The level is the slash count minus one: "/docs/sub" has two slashes, so
                        // it is level 1, while "/a" and the empty path are level 0.
                        val level = (pathName.count { it == '/' } - 1).coerceAtLeast(0)
                        // The list grows until entryLevels[level] exists.
                        while (entryLevels!!.size <= level) {
                            entryLevels!!.add(ArrayList())
                        }
                        // Make sure every parent folder of the entry has its own entry
                        if (level > 0) {
                            var tp = ""
                            // For "/docs/sub/x.txt" (level 2), arr is ["", "docs", "sub"], so tp
                            // becomes "/docs" at level 0 and then "/docs/sub" at level 1.
                            // Placeholder folders get time -1.
                            val arr = pathName.substring(0, pathName.lastIndexOf("/")).split("/")
                            for (i in 0 until level) {
                                tp = tp + "/" + arr[i + 1]
                                val levelFiles = entryLevels!![i]
                                // A name that is already present is skipped, so a shared parent is
                                // created only once.
                                if (levelFiles.none { it.entryName == tp }) {
                                    levelFiles.add(SevenZipFile(origin!!, tp, -1L, entryLevels))
                                }
                            }
                        }
                        var added = false
                        if (isDir) {
                            // A folder already made as a placeholder is updated in place, taking
                            // the real time and encryption flag, rather than being added a second
                            // time.
                            val dir = entryLevels!![level].firstOrNull { e -> e.entryName == pathName }
                            if (dir != null) {
                                dir.modifiedTime = lastModifiedDate
                                dir.isResolved = isEncrypted
                                added = true
                            }
                        }
                        if (!added) {
                            // The folder constructor marks directory true; the file constructor
                            // also records the size.
                            val file = if (isDir) {
                                SevenZipFile(origin!!, pathName, lastModifiedDate, entryLevels)
                            } else {
                                SevenZipFile(origin!!, pathName, lastModifiedDate, entryLevels, size)
                            }
                            // isResolved marks encrypted entries, and verifyPassword tests only
                            // those.
                            if (isEncrypted) {
                                file.isResolved = true
                            }
                            entryLevels!![level].add(file)
                        }

                    }
                }
                IoUtils.closeQuietly(inArchive)
            } catch (e: Exception) {
                // Any failure discards the partial listing. A message containing "Password"
                // becomes FlaggedItem(), the no-codec message becomes FlaggedItem(true), and
                // anything else is only printed.
                entryLevels = null
                if (e is SevenZipException) {
                    val msg = e.message
                    if (msg != null && msg.contains("Password", true)) {
                        throw FlaggedItem()
                    } else if (msg != null && msg.contains("Archive file can't be opened with any of the registered codecs")) {
                        throw FlaggedItem(true)
                    }
                }
                e.printStackTrace()
            } finally {
                // The file stream is closed whether the listing succeeded or failed.
                IoUtils.closeQuietly(stream)
            }
        } catch (e: IOException) {
            // ArchiveException reaches the caller; any other IOException is only printed.
            if (e is ArchiveException) {
                throw e
            }
            e.printStackTrace()
        }
    }

    // Writes extracted data to a scratch file and closes it after five chunks,
    // so a longer extraction stops early
    class TempFileOutStream(): ISequentialOutStream {
        private val output: OutputStream

        /**
         * Counts the chunks received. extractStream reads this count to judge whether decoding got
         * far enough.
         */
        var writeCount = 0
            private set

        init {
            // Above API level 29 the scratch file goes in FileUtil.getCacheDir(), otherwise in the
            // external cache directory. The same file name is reused and the stream truncates it,
            // so each check overwrites the previous one.
            val cacheDir = if (Build.VERSION.SDK_INT > 29) File(FileUtil.getCacheDir()) else MyApplication.instance.getExternalCacheDir()
            val file = File(cacheDir, "testOutFile")
            if (!file.exists()) {
                file.createNewFile()
            }
            output = file.outputStream()
        }

        override fun write(data: ByteArray?): Int {
            return if (data != null) {
                output.write(data)
                writeCount++
                if (writeCount >= 5) {
                    IoUtils.closeQuietly(output);
                }
                // Returning the full length reports the whole chunk as consumed.
                data.size
            } else {
                0
            }
        }
    }

    /**
     * Forwards each chunk into a plain OutputStream; extractStream uses it with the writing end of
     * a pipe.
     */
    class OutputStreamAdapter(private val output: OutputStream) : ISequentialOutStream {
        override fun write(data: ByteArray?): Int {
            return if (data != null) {
                this.output.write(data)
                data.size
            } else {
                0
            }
        }
    }

    /**
     * Base constructor; the two below add a time and mark the entry as a folder or a file.
     */
    @JvmOverloads constructor(originFile: FileItem, name: String? = null, list: LinkedList<ArrayList<ArchiveEntry>>? = null): super(originFile, name, list)

    /**
     * Folder entries, which also store the shared level list.
     */
    constructor(originFile: FileItem, name: String?, time: Long?, list: LinkedList<ArrayList<ArchiveEntry>>?): this(originFile, name, list) {
        this.modifiedTime = time
        this.entryLevels = list
        this.directory = true
    }

    /**
     * File entries, which carry the uncompressed size.
     */
    constructor(originFile: FileItem, name: String?, time: Long?, list: LinkedList<ArrayList<ArchiveEntry>>?, length: Long?): this(originFile, name, list) {
        this.modifiedTime = time
        this.size = length
        this.directory = false
    }

    /**
     * Only encrypted non-folder entries are tested; every other entry returns true at once. The
     * password is stored first because extractStream passes the entry's password both when opening
     * the archive and to extractSlow.
     */
    override fun verifyPassword(password: String?): Boolean {
        if (directory != true && isResolved) {
            try {
                this.password = password;
                val entryName = entryName
                return if (entryName != null) {
                    extractStream(this, entryName!!, TempFileOutStream()) != null
                } else {
                    false;
                }
            } catch (e : IOException) {
                e.printStackTrace()
                return false
            }
        }
        return true;
    }

    /**
     * Passing no sink makes extractStream return a pipe that a background coroutine fills.
     */
    override fun openStream(relativePath: String): InputStream? {
        return extractStream(this, relativePath, null)
    }

    companion object {
        /**
         * With a sink, this returns ZeroInputStream when the password check passes and null
         * otherwise. Without a sink, it returns the read end of a pipe, or null if no item
         * matches.
         */
        fun extractStream(rarCompressedFile: ArchiveEntry, relativePath: String, stream: ISequentialOutStream?): InputStream? {

            try {
                val file = (rarCompressedFile.origin as? LocalFile ?: return null)
                val javaFile = file.toJavaFile()

                val rais: RandomAccessFileInStream
                try {
                    rais = RandomAccessFileInStream(RandomAccessFile(javaFile, "r"))
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    return null
                }

                try {
                    val inArchive = SevenZip.openInArchive(null, rais, OpenCallback(rarCompressedFile.password))
                    if (inArchive != null) {
                        val sevenZipArchive = inArchive.simpleInterface
                        val archiveItems = sevenZipArchive.archiveItems
                        for ((index, item) in archiveItems.withIndex()) {
                            var path = item.path
                            // The same normalization as in loadEntries, so relativePath can be
                            // compared with entryName.
                            if (!path.startsWith("/") && "" != path) {
                                path = "/$path"
                            }
                            if (path.endsWith("/")) {
                                path = path.substring(0, path.length - 1)
                            }
                            if (relativePath != path) {
                                continue
                            }
                            if (stream != null) {
                                var result: ExtractOperationResult? = null
                                try {
                                    result = sevenZipArchive.getArchiveItem(index).extractSlow(stream, rarCompressedFile.password)
                                } catch (e: SevenZipException) {
                                    e.printStackTrace()
                                    // The scratch stream closes itself after five chunks, so the
                                    // next write aborts extraction with this exception; five
                                    // decoded chunks count as a working password.
                                    if (stream is TempFileOutStream && stream.writeCount >= 5) {
                                        return ZeroInputStream()
                                    }
                                    // Moves on to any later item with the same path.
                                    continue
                                } catch (e: IOException) {
                                    // Once the scratch file has closed itself, a write can fail
                                    // with "Stream Closed", which also counts as a pass.
                                    val msg = e.message
                                    if (msg != null && msg.contains("Stream Closed")) {
                                        return ZeroInputStream()
                                    }
                                }
                                // A wrong password ends with a data or CRC error result, not an
                                // exception, so the result must be OK as well.
                                if (result == ExtractOperationResult.OK && stream is TempFileOutStream && stream.writeCount > 0) {
                                    return ZeroInputStream()
                                }
                                continue
                            }
                            // The pipe hands data from the coroutine to the caller. The coroutine
                            // owns inArchive and rais and closes them together with the writer
                            // when extraction ends, so they stay open here.
                            val input: PipedInputStream = PipedInputStream()
                            val output: PipedOutputStream = PipedOutputStream(input)
                            @OptIn(DelicateCoroutinesApi::class)
                            GlobalScope.launch(Dispatchers.IO) {
                                try {
                                    sevenZipArchive.getArchiveItem(index).extractSlow(OutputStreamAdapter(output), rarCompressedFile.password)
                                } catch (e: IOException) {
                                    e.printStackTrace();
                                } finally {
                                    IoUtils.closeQuietly(output)
                                    IoUtils.closeQuietly(inArchive)
                                    IoUtils.closeQuietly(rais)
                                }
                            }
                            return input
                        }
                    }
                    if (stream == null) {
                        return null
                    }
                    IoUtils.closeQuietly(inArchive)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // Without a sink, rais belongs to the coroutine, so it is closed here only on
                    // the sink path.
                    if (stream != null) {
                        IoUtils.closeQuietly(rais)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
