package files.fileexplorer.filemanager

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The device's media store: the "media" provider as one SQLite table of files (what the media scanner
 * indexes), queried with the app's own selections. scan() indexes every file under the storage as the
 * device's scanner does.
 */
class MediaStoreRows : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, _size INTEGER, " +
            "date_modified INTEGER, date_added INTEGER, mime_type TEXT, media_type INTEGER, duration INTEGER, " +
            "width INTEGER, height INTEGER, bucket_display_name TEXT, album TEXT, artist TEXT, album_id INTEGER, parent INTEGER, " +
            "is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)")
        return true
    }

    private fun where(uri: Uri, selection: String?): String? {
        val type = when (uri.pathSegments.getOrNull(1)) { "images" -> 1; "audio" -> 2; "video" -> 3; else -> 0 }
        val id = if (uri.lastPathSegment?.all { it.isDigit() } == true) "_id = ${uri.lastPathSegment}" else null
        return listOfNotNull(if (type > 0) "media_type = $type" else null, id, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" AND ").ifEmpty { null }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("files", projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A row an app adds without a file (Q and up) gets a new one in the storage's folder for its kind, as the device's store gives it.
        if (values != null && values.getAsString("_data") == null) {
            val dir = File(Environment.getExternalStorageDirectory(), when (uri.pathSegments.getOrNull(1)) { "images" -> "Pictures"; "video" -> "Movies"; "audio" -> "Music"; else -> "Download" })
            val name = values.getAsString("_display_name") ?: "file"
            var file = File(dir, name)
            var n = 1
            while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} (${n++})" + name.removePrefix(name.substringBeforeLast('.')))
            values.put("_data", file.path)
        }
        // The device's store tells the observers of its uris of each row added.
        return ContentUrisOf(uri, db.insert("files", null, values)).also { context?.contentResolver?.notifyChange(it, null) }
    }

    /** The row's file, as the device's store opens it for the app that added the row. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(db.query("files", arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null).use { it.moveToFirst(); it.getString(0) })
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("files", where(uri, selection), args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", values, where(uri, selection), args)
    override fun getType(uri: Uri): String? = null

    companion object {
        private val MIME = mapOf("png" to "image/png", "jpg" to "image/jpeg", "mp3" to "audio/mpeg", "mp4" to "video/mp4",
            "pdf" to "application/pdf", "txt" to "text/plain", "apk" to "application/vnd.android.package-archive", "zip" to "application/zip")

        @Suppress("FunctionName")
        private fun ContentUrisOf(uri: Uri, id: Long) = uri.buildUpon().appendPath(id.toString()).build()

        /** Registers the provider and indexes every file under the storage; needs no app, so it can run before the app starts. */
        fun scan() {
            // SQLite's first database reads its WAL flags from the app's settings, which would start the app
            // before the store is filled: the defaults are set here, as they are without a setting.
            ReflectionHelpers.callStaticMethod<Unit>(Class.forName("android.database.sqlite.SQLiteCompatibilityWalFlags"), "init",
                ReflectionHelpers.ClassParameter.from(String::class.java, null))
            // attached to the system's context, as the app may not exist yet (a provider checks a caller's uri against it)
            val rows = MediaStoreRows().apply {
                attachInfo(org.robolectric.RuntimeEnvironment.systemContext, android.content.pm.ProviderInfo().apply { authority = MediaStore.AUTHORITY })
            }
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, rows)
            Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile }.forEach { f ->
                val mime = MIME[f.extension.lowercase()] ?: ""
                rows.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), ContentValues().apply {
                    put("_data", f.absolutePath); put("_display_name", f.name); put("title", f.nameWithoutExtension)
                    put("_size", f.length()); put("date_modified", f.lastModified() / 1000); put("date_added", f.lastModified() / 1000)
                    put("mime_type", mime); put("bucket_display_name", f.parentFile?.name)
                    put("media_type", when { mime.startsWith("image/") -> 1; mime.startsWith("audio/") -> 2; mime.startsWith("video/") -> 3; else -> 0 })
                })
            }
        }

        /** Lets background work and the main thread run until [done] holds or [seconds] of the clock pass. */
        fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
            repeat(seconds * 10) {
                if (done()) return true
                Thread.sleep(30)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            return done()
        }
    }
}
