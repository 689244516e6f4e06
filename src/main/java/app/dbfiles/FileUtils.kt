package app.dbfiles

import android.content.Context
import app.recyclebin.RecycleBin
import java.io.File
import java.io.IOException

/**
 * File steps of the junk cleaner: deleting, moving to the recycle bin, and which entries a size
 * sum skips.
 */
object FileUtils {
    /** Deletes the file, or the folder with everything in it; true when nothing is left. */
    @JvmStatic
    fun deleteFile(file: File): Boolean = file.deleteRecursively()

    /**
     * Moves the file to the recycle bin, from where it can be restored; a file the bin does not
     * take (outside primary storage) is deleted.
     */
    @JvmStatic
    fun moveToRecycleBin(path: String, context: Context): Boolean {
        val files = listOf(File(path))
        val bin = RecycleBin.getInstance()
        return if (bin.isRecyclable(files)) bin.moveFilesToRecycle(files) else deleteFile(files[0])
    }

    /** True for a symbolic link, which a size sum skips so nothing is counted twice or looped. */
    @JvmStatic
    fun isIgnored(file: File): Boolean {
        return try {
            val parent = file.parentFile ?: return false
            val inCanonicalParent = File(parent.canonicalFile, file.name)
            inCanonicalParent.canonicalFile != inCanonicalParent.absoluteFile
        } catch (e: IOException) {
            false
        }
    }
}
