/*
 * Builds the list of media files modified within the last fourteen days, grouped by folder, and
 * delivers it to registered listeners on the main thread. A scan first rebuilds folders from a
 * JSON cache file. Cached entries are reused where a folder's timestamp and the hidden-file
 * settings are unchanged; otherwise the folder is listed again. It then queries MediaStore for
 * recently modified files, adding folders the cache did not cover and replacing the lists of those
 * it did. Each folder is listed once more for files neither source reported, and the merged result
 * is written back to the cache. An atomic flag stops scans from overlapping, and a single-thread
 * executor runs requested scans in order.
 */
package app.filecache

import android.content.Context
import android.os.Environment
import app.db.HideDb
import app.model.LocalFile
import app.storage.AudioTrack
import app.storage.Tracklist
import app.util.AppSettings
import app.util.CommonUtils
import app.util.FileUtil
import app.util.MediaStoreHelper
import app.util.PrefStore
import com.blankj.utilcode.util.FileUtils
import com.google.api.client.json.JsonToken
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared process-wide state: recentFiles is only replaced inside the main-thread coroutine of
 * notifyListeners, while scans run on the executor thread.
 */
object RecentFileScanner {

    /**
     * Keeps registration order, and addListener refuses equal duplicates, so each listener is
     * called once per notification.
     */
    private val listeners = ArrayList<Listener>()
    /**
     * Snapshot of the last list sent to listeners; getRecentFiles hands out this same instance.
     */
    private val recentFiles = ArrayList<AudioTrack>()
    /**
     * One worker thread, so scans queued by requestScan run one after another rather than in
     * parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True while scan is running; set by compareAndSet on entry and reset at the end.
     */
    private val scanning = AtomicBoolean(false)
    /**
     * Stores the showHidden value of the previous cache load; a different value now makes
     * loadRecentFolders rescan every cached folder.
     */
    private const val PREF_LAST_SHOW_HIDE = "last_show_hide_status_recent"
    /**
     * When true, loadRecentFolders rescans every cached folder; the flag is cleared after that
     * pass.
     */
    private const val PREF_HIDE_DB_CHANGED = "is_hide_db_changed_recent"
    // Files modified more than 14 days ago are no longer considered recent.
    private const val RECENT_FILE_TTL_MS = 14 * 24 * 60 * 60 * 1000L

    /**
     * isPartial is true only for the early delivery built from the cache alone, and false for the
     * final merged list.
     */
    interface Listener {
        fun onRecentFilesChanged(isPartial: Boolean, files: ArrayList<AudioTrack>)
    }

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Both the snapshot update and the callbacks are posted to the main thread, so a scan thread
     * never mutates recentFiles directly; listeners receive the list passed in, not the snapshot.
     */
    private fun notifyListeners(isPartial: Boolean, files: ArrayList<AudioTrack>) {
        GlobalScope.launch(Dispatchers.Main) {
            recentFiles.clear()
            recentFiles.addAll(files)
            for (listener in listeners) {
                listener.onRecentFilesChanged(isPartial, files)
            }
        }
    }

    /**
     * Turns a cached folder entry into a Tracklist without reading its files from disk, and
     * returns null when the entry has no files or none survive the filters.
     */
    private fun buildFolder(
        showHidden: Boolean,
        entry: MediaScanner.FolderEntry,
        name: String,
    ): Tracklist? {
        val fileEntries = entry.files
        if (fileEntries.isNullOrEmpty()) return null
        val folderPath = entry.path
        // Ensures one slash between folder and file name, e.g. "/sdcard/Music" and "a.mp3" give
        // "/sdcard/Music/a.mp3", while "/sdcard/Music/" is used unchanged.
        val basePath = if (folderPath != null && folderPath.endsWith("/")) folderPath else "$folderPath/"
        val now = System.currentTimeMillis()
        val result = ArrayList<AudioTrack>(fileEntries.size)
        for (fileEntry in fileEntries) {
            if (!showHidden && CommonUtils.hasHiddenPathSegment(fileEntry.name)) continue
            // Uses the cached time, not the file's current one; with 15 days between now and the
            // stored time the gap exceeds 1,209,600,000 ms and the file is skipped.
            if (now - fileEntry.lastModified > RECENT_FILE_TTL_MS) continue
            result.add(buildFile(basePath, fileEntry))
        }
        if (result.isEmpty()) return null
        // The folder's cached time becomes the Tracklist's time, which saveRecentData writes back
        // as "ft".
        return Tracklist(entry.path, name, result, entry.lastModified)
    }

    /**
     * entry.name is a name relative to the folder. The cached modification time goes into duration
     * and the cached duration into lastModified. A duration of zero or less is not copied.
     */
    private fun buildFile(basePath: String, entry: MediaScanner.FileEntry): AudioTrack {
        return AudioTrack().apply {
            duration = entry.lastModified
            path = basePath + entry.name
            if (entry.duration > 0) {
                lastModified = entry.duration
            }
            size = entry.size
        }
    }

    /**
     * Concatenates the file lists in folder order into a new list; the AudioTrack objects are
     * shared with the folders.
     */
    private fun flattenFiles(tracklists: List<Tracklist>): ArrayList<AudioTrack> {
        val all = ArrayList<AudioTrack>()
        for (tracklist in tracklists) {
            all.addAll(tracklist.mediaFileList)
        }
        return all
    }

    // Cache layout: [{"p": folder path, "m": [{"n", "t", "d", "l"}], "ft": folder time}]
    private fun readRecentData(): List<MediaScanner.FolderEntry>? {
        // Returns null when no non-empty cache file exists in either location or an IOException
        // occurs; an empty list results when no object carries a "p" field.
        val jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance()
        return try {
            // The app cache directory is tried first and Documents/FileManager under external app
            // storage second, the same order saveRecentData uses.
            var dataFile = File(FileUtil.getCacheDir(), ".recent_data")
            if (!dataFile.exists()) {
                dataFile = File(
                    File(
                        MyApplication.getInstance()
                            .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                        "FileManager"
                    ),
                    ".recent_data"
                )
            }
            if (!dataFile.exists() || dataFile.length() == 0L) null
            else dataFile.inputStream().use { inputStream ->
                val folders = ArrayList<MediaScanner.FolderEntry>()
                val parser = jsonFactory.createJsonParser(inputStream, StandardCharsets.UTF_8)
                var currentFolder: MediaScanner.FolderEntry? = null
                // The inner "m" loop consumes its own closing bracket, so this stops only at the
                // end of the top-level array; the opening bracket falls to the else branch.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    when (parser.getCurrentToken()) {
                        // A folder exists only once "p" is read, so "m" and "ft" values that
                        // precede "p" in an object, or objects without "p", are dropped.
                        JsonToken.START_OBJECT -> currentFolder = null
                        JsonToken.FIELD_NAME -> when (parser.getCurrentName()) {
                            "p" -> {
                                // Advances from the field name to its value before reading it;
                                // every field branch does the same.
                                parser.nextToken()
                                parser.getText()?.let { path ->
                                    currentFolder = MediaScanner.FolderEntry().also { entry ->
                                        entry.path = path
                                    }
                                }
                            }
                            "m" -> {
                                parser.nextToken()
                                // A fresh list replaces any earlier one, so a second "m" array in
                                // the same object discards the first.
                                currentFolder?.files = ArrayList()
                                var currentEntry: MediaScanner.FileEntry? = null
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    when (parser.getCurrentToken()) {
                                        // An entry begins at its opening brace and joins the
                                        // folder only at its closing brace; "t" becomes the
                                        // entry's modification time and "d" its duration,
                                        // mirroring saveRecentData.
                                        JsonToken.START_OBJECT -> currentEntry = MediaScanner.FileEntry()
                                        JsonToken.FIELD_NAME -> when (parser.getCurrentName()) {
                                            "d" -> {
                                                parser.nextToken()
                                                currentEntry?.duration = parser.getLongValue()
                                            }
                                            "l" -> {
                                                parser.nextToken()
                                                currentEntry?.size = parser.getLongValue()
                                            }
                                            "n" -> {
                                                parser.nextToken()
                                                currentEntry?.name = parser.getText()
                                            }
                                            "t" -> {
                                                parser.nextToken()
                                                currentEntry?.lastModified = parser.getLongValue()
                                            }
                                        }
                                        // Entries with missing fields are still added, keeping
                                        // FileEntry defaults for those fields.
                                        JsonToken.END_OBJECT -> {
                                            currentEntry?.let { entry ->
                                                currentFolder?.files?.add(entry)
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            }
                            "ft" -> {
                                parser.nextToken()
                                currentFolder?.lastModified = parser.getLongValue()
                            }
                        }
                        // A finished top-level object is kept only if "p" produced a folder.
                        JsonToken.END_OBJECT -> {
                            currentFolder?.let { folders.add(it) }
                        }
                        else -> {}
                    }
                }
                parser.close()
                folders
            }
        } catch (exception: IOException) {
            exception.printStackTrace()
            null
        }
    }

    /**
     * Returns null only when there is no readable cache. Folders taken from it are recorded in
     * lower case in scannedPaths, so MediaStore results for them are not added again as new
     * folders. Hidden, exactly listed or vanished folders are skipped without being recorded.
     */
    private fun loadRecentFolders(
        showHidden: Boolean,
        hiddenPaths: Set<String>,
        scannedPaths: MutableSet<String>
    ): MutableList<Tracklist>? {
        val folderEntries = readRecentData()
        if (folderEntries == null) {
            return null
        }
        val folders = ArrayList<Tracklist>(folderEntries.size)
        // Cached file lists are trusted only when the previous load used the same showHidden value
        // and the hide database is not flagged as changed; otherwise every folder takes the rescan
        // branch.
        val wasShowingHidden = PrefStore.getBoolean2(PREF_LAST_SHOW_HIDE, false)
        val hiddenDbChanged = PrefStore.getBoolean2(PREF_HIDE_DB_CHANGED, false)
        for (entry in folderEntries) {
            val path = entry.path ?: continue
            val directory = File(path)
            if ((showHidden || !CommonUtils.hasHiddenPathSegment(path)) &&
                !hiddenPaths.contains(path) &&
                directory.exists()
            ) {
                // A folder timestamp that differs from the cached "ft" value sends the folder to
                // scanFolder; otherwise its cached entries are used.
                if (directory.lastModified() == entry.lastModified && wasShowingHidden == showHidden && !hiddenDbChanged) {
                    val folder = buildFolder(showHidden, entry, directory.name)
                    if (folder != null) {
                        val folderPath = folder.path
                        if (folderPath != null) {
                            // The lower-cased path is checked against hiddenPaths in addition to
                            // the raw path above, and is the form scanFolder and queryMediaFiles
                            // compare against.
                            val normalizedPath = folderPath.lowercase(Locale.ENGLISH)
                            if (!hiddenPaths.contains(normalizedPath)) {
                                scannedPaths.add(normalizedPath)
                                val iterator = folder.mediaFileList.iterator()
                                while (iterator.hasNext()) {
                                    val file = iterator.next()
                                    // Files whose exact path is in hiddenPaths are removed; a
                                    // cached size of zero is refreshed from disk through
                                    // LocalFile.
                                    if (hiddenPaths.contains(file.path)) {
                                        iterator.remove()
                                    } else if (file.size == 0L) {
                                        file.size = LocalFile(file.path).length()
                                    }
                                }
                                // A folder left with no files after filtering is not added.
                                if (folder.getCount() > 0) {
                                    folders.add(folder)
                                }
                            }
                        }
                    }
                } else {
                    // scanFolder records the folder as scanned itself and returns null when
                    // nothing recent remains, in which case the folder is dropped.
                    val folder = scanFolder(path, hiddenPaths, scannedPaths, entry, showHidden)
                    if (folder != null && folder.path != null) {
                        folders.add(folder)
                    }
                }
            }
        }
        // Reset after the pass so the next load trusts the cache again, and the current showHidden
        // is stored for the next comparison.
        PrefStore.putBoolean2(PREF_HIDE_DB_CHANGED, false)
        PrefStore.putBoolean2(PREF_LAST_SHOW_HIDE, showHidden)
        return folders
    }

    /**
     * Listing filter for scan's final pass: accepts a media file modified less than fourteen days
     * ago whose absolute path has no hidden segment and is not hidden in HideDb, regardless of the
     * showHidden setting.
     */
    private fun isRecentFile(nowMs: Long, dir: File?, name: String?): Boolean {
        val file = File(dir, name)
        return FileUtil.isMediaFile(name) && nowMs - file.lastModified() < RECENT_FILE_TTL_MS
                && !CommonUtils.hasHiddenPathSegment(file.absolutePath)
                && !HideDb.getInstance().isPathHidden(file.absolutePath)
    }

    /**
     * Reuses a cached entry only when its stored modification time and size still match the file.
     * Returns null for a hidden folder, one already in scannedPaths or in hiddenPaths, an
     * unreadable directory, or one with no qualifying files.
     */
    private fun scanFolder(
        path: String?,
        hiddenPaths: Set<String>,
        scannedPaths: MutableSet<String>,
        cachedFolder: MediaScanner.FolderEntry,
        showHidden: Boolean
    ): Tracklist? {
        if (!showHidden && CommonUtils.hasHiddenPathSegment(path)) {
            return null
        }
        // The only caller passes entry.path after a null check.
        val normalizedPath = path!!.lowercase(Locale.ENGLISH)
        if (scannedPaths.contains(normalizedPath)) {
            return null
        }
        // Recorded before the hiddenPaths check, so a hidden folder also counts as scanned and
        // queryMediaFiles skips its files outside DCIM.
        scannedPaths.add(normalizedPath)
        if (hiddenPaths.contains(normalizedPath)) {
            return null
        }
        val directory = File(path)
        val folderLastModified = directory.lastModified()
        val now = System.currentTimeMillis()
        // listFiles returns null when the path is not a readable directory, which ends this
        // folder's scan.
        val children = directory.listFiles { dir, name -> isRecentEntry(now, dir, name) }
        if (children == null) {
            return null
        }
        val files = ArrayList<AudioTrack>(children.size)
        // Cached entries are indexed by name after dropping unnamed, expired, hidden-segment (when
        // hidden files are not shown) and HideDb-hidden ones; basePath is set only when cached
        // files exist.
        var cachedEntriesByName: HashMap<String?, MediaScanner.FileEntry?>? = null
        var basePath: String? = null
        if (cachedFolder.files != null) {
            cachedEntriesByName = HashMap(cachedFolder.files!!.size)
            for (entry in cachedFolder.files!!) {
                if (entry.name == null || now - entry.lastModified > RECENT_FILE_TTL_MS
                    || !showHidden && CommonUtils.hasHiddenPathSegment(entry.name)
                    || HideDb.getInstance().isPathHidden(entry.name)
                ) {
                    continue
                }
                cachedEntriesByName[entry.name] = entry
            }
            val folderPath = cachedFolder.path
            basePath = if (folderPath != null && folderPath.endsWith("/")) {
                folderPath
            } else {
                "$folderPath/"
            }
        }
        for (file in children) {
            if (file.isFile && (showHidden || !CommonUtils.hasHiddenPathSegment(file.name)) && now - file.lastModified() <= RECENT_FILE_TTL_MS) {
                var audioTrack: AudioTrack? = null
                if (cachedEntriesByName != null) {
                    val entry = cachedEntriesByName[file.name]
                    if (entry != null) {
                        // A cached size of -1 is filled from the file first, so such an entry
                        // matches on size and is reused if its time also matches.
                        if (entry.size == -1L) {
                            entry.size = file.length()
                        }
                        // Reuse keeps the cached duration; any mismatch, e.g. a file rewritten
                        // with a new time or length, falls through to a fresh AudioTrack without a
                        // duration.
                        if (entry.lastModified == file.lastModified() && entry.size == file.length() && basePath != null) {
                            audioTrack = buildFile(basePath, entry)
                        }
                    }
                }
                if (audioTrack == null) {
                    audioTrack = AudioTrack().apply {
                        name = file.name
                        this.path = file.absolutePath
                        size = file.length()
                        duration = file.lastModified()
                    }
                }
                // Files inside the safe folder are left out.
                if (!audioTrack.path.startsWith(FileUtil.safeFolderDir)) {
                    files.add(audioTrack)
                }
            }
        }
        if (files.isEmpty()) {
            return null
        }
        // The folder timestamp captured before listing is what the next cache load compares
        // against the directory.
        return Tracklist(directory.absolutePath, directory.name, files, folderLastModified)
    }

    /**
     * Listing filter for scanFolder: a media file not hidden in HideDb and modified less than
     * 1,209,600,000 ms ago; hidden path segments are checked in the caller's loop.
     */
    private fun isRecentEntry(nowMs: Long, dir: File?, name: String?): Boolean {
        return FileUtil.isMediaFile(name) &&
            !HideDb.getInstance().isPathHidden(dir!!.path + "/" + name) &&
            nowMs - File(dir.path, name).lastModified() < RECENT_FILE_TTL_MS
    }

    /**
     * Groups MediaStore results by parent, comparing parents in lower case so differently cased
     * spellings share one Tracklist that keeps the spelling seen first; folders follow the order
     * of their first file.
     */
    private fun groupByFolder(
        context: Context,
        scannedPaths: Set<String>,
        showHidden: Boolean
    ): MutableList<Tracklist>? {
        val files = queryMediaFiles(context, scannedPaths, showHidden)
        if (files.isEmpty()) {
            return null
        }
        val folders = ArrayList<Tracklist>()
        val groupedFolders: MutableMap<String?, Tracklist?> = HashMap()
        for (file in files) {
            val parent = File(file.path).parent ?: continue
            val normalizedPath = parent.lowercase(Locale.ENGLISH)
            var folder = groupedFolders[normalizedPath]
            if (folder == null) {
                // The new Tracklist has no name and takes the parent directory's current
                // timestamp.
                folder = Tracklist(parent, null, ArrayList(), File(parent).lastModified())
                groupedFolders.put(normalizedPath, folder)
                folders.add(folder)
            }
            folder.mediaFileList?.add(file)
        }
        return folders
    }

    /**
     * Returns files that still exist as regular media files outside the recycle bin, the root
     * directory prefix and the safe folder, and are not hidden; on an exception it returns what
     * was collected before it.
     */
    private fun queryMediaFiles(
        context: Context,
        scannedPaths: Set<String>,
        showHidden: Boolean
    ): List<AudioTrack> {
        val uri = MediaStoreHelper.getFilesUri()
            ?: return emptyList()
        val contentResolver = context.contentResolver
        val files = ArrayList<AudioTrack>()
        val projection = arrayOf<String?>("_data", "duration")
        // date_modified is in seconds, so e.g. now = 1,700,000,000 gives a lower bound of
        // 1,698,790,400, which is 1,209,600 seconds earlier.
        val selectionArgs = arrayOf<String?>(
            ((System.currentTimeMillis() / 1000L) - 14L * 24L * 60L * 60L).toString(),
            (System.currentTimeMillis() / 1000L).toString()
        )
        try {
            contentResolver.query(
                uri,
                projection,
                "date_modified between ? and ?",
                selectionArgs,
                null as String?
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Stops early if the executor thread is interrupted, keeping the files read so
                    // far.
                    if (Thread.currentThread().isInterrupted) {
                        break
                    }
                    if (cursor.getColumnIndex("_data") < 0) {
                        continue
                    }
                    val path = cursor.getString(cursor.getColumnIndex("_data"))
                    if (!FileUtil.isMediaFile(path) ||
                        path!!.startsWith(MediaStoreHelper.recycleBinPath) ||
                        path.startsWith(FileUtil.rootDir)
                    ) {
                        continue
                    }
                    val file = File(path)
                    if (!file.exists() || file.isDirectory) {
                        continue
                    }
                    val parent = file.parent ?: continue
                    val normalizedPath = parent.lowercase(Locale.ENGLISH)
                    // Files in folders already covered by the cache are skipped except under DCIM,
                    // which is always taken from MediaStore; hidden segments are skipped unless
                    // hidden files are shown.
                    if (scannedPaths.contains(normalizedPath) && !parent.startsWith("/storage/emulated/0/DCIM") ||
                        !showHidden && CommonUtils.hasHiddenPathSegment(path)
                    ) {
                        continue
                    }
                    if (path.startsWith(FileUtil.safeFolderDir) ||
                        HideDb.getInstance().isPathHidden(path)
                    ) {
                        continue
                    }
                    val audioTrack = AudioTrack().apply {
                        this.path = path
                        duration = file.lastModified()
                        size = file.length()
                    }
                    // For videos the MediaStore duration goes into lastModified, following the
                    // swapped field use of buildFile.
                    if (MediaStoreHelper.isVideoFile(path) && cursor.getColumnIndex("duration") >= 0) {
                        audioTrack.lastModified = cursor.getLong(cursor.getColumnIndex("duration"))
                    }
                    files.add(audioTrack)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return files
    }

    /**
     * Writes the merged folders in the layout readRecentData reads, creating the cache directory
     * or the Documents/FileManager fallback, and returns without writing when neither can be
     * created.
     */
    private fun saveRecentData(folders: List<Tracklist>) {
        try {
            var cacheDir = File(FileUtil.getCacheDir())
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            if (!cacheDir.exists()) {
                cacheDir = File(
                    MyApplication.getInstance()
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FileManager"
                )
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
            }
            if (!cacheDir.exists()) {
                return
            }
            val dataFile = File(cacheDir, ".recent_data")
            if (!dataFile.exists()) {
                cacheDir.createNewFile()
            }
            val jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance()
            dataFile.outputStream().use { outputStream ->
                val generator = jsonFactory.createJsonGenerator(outputStream, StandardCharsets.UTF_8)
                generator.writeStartArray()
                for (folder in folders) {
                    generator.writeStartObject()
                    generator.writeFieldName("p")
                    generator.writeString(folder.path)
                    generator.writeFieldName("m")
                    generator.writeStartArray()
                    for (file in folder.mediaFileList) {
                        generator.writeStartObject()
                        generator.writeFieldName("n")
                        generator.writeString(file.name)
                        generator.writeFieldName("t")
                        // duration holds the modification time and lastModified the duration, so
                        // they are written as "t" and "d" respectively, which readRecentData maps
                        // back.
                        generator.writeNumber(file.duration)
                        generator.writeFieldName("d")
                        generator.writeNumber(file.lastModified)
                        generator.writeFieldName("l")
                        generator.writeNumber(file.size)
                        generator.writeEndObject()
                    }
                    generator.writeEndArray()
                    generator.writeFieldName("ft")
                    // Written as "ft", which loadRecentFolders compares with the directory's
                    // timestamp on the next load.
                    generator.writeNumber(folder.created)
                    generator.writeEndObject()
                }
                generator.writeEndArray()
                generator.close()
            }
        } catch (exception: IOException) {
            exception.printStackTrace()
        }
    }

    /**
     * Runs one full scan on the calling thread; a call made while another scan is running returns
     * immediately.
     */
    fun scan(isPartial: Boolean) {
        if (scanning.compareAndSet(false, true)) {
            val showHidden = AppSettings.isShowHidden()
            val hiddenPaths = HideDb.getInstance().loadHiddenPaths().toSet()
            val scannedPaths = HashSet<String>()
            // The cache pass fills scannedPaths, which the MediaStore query then uses to skip
            // those folders.
            var folders = loadRecentFolders(showHidden, hiddenPaths, scannedPaths)
            // The early partial delivery happens only when requested and the cache produced at
            // least one folder.
            if (!folders.isNullOrEmpty() && isPartial) {
                notifyListeners(true, flattenFiles(folders))
            }
            val mediaStoreFolders = groupByFolder(MyApplication.getInstance(), scannedPaths, showHidden)
            if (folders == null) {
                folders = ArrayList(if (mediaStoreFolders == null) 0 else mediaStoreFolders.size)
            }
            if (mediaStoreFolders != null) {
                // Folders below this index came from the cache pass; the final loop uses it to
                // choose which videos need a duration lookup.
                val cachedFolderCount = folders.size
                for (mediaStoreFolder in mediaStoreFolders) {
                    val folderPath = mediaStoreFolder.path!!
                    val normalizedPath = folderPath.lowercase(Locale.ENGLISH)
                    if (hiddenPaths.contains(normalizedPath)) {
                        continue
                    }
                    if (!scannedPaths.contains(normalizedPath)) {
                        folders.add(Tracklist(folderPath, FileUtils.getFileName(folderPath), mediaStoreFolder.mediaFileList, mediaStoreFolder.created))
                    } else {
                        // Matching compares paths exactly, so a cached folder spelled in another
                        // case than the MediaStore parent is left unchanged.
                        var matchedFolder: Tracklist? = null
                        for (folder in folders) {
                            if (folder.path == folderPath) {
                                matchedFolder = folder
                                break
                            }
                        }
                        if (matchedFolder != null) {
                            for (file in mediaStoreFolder.mediaFileList) {
                                // Videos whose MediaStore row gave no duration get one looked up
                                // before the list replaces the cached one.
                                if (MediaStoreHelper.isVideoFile(file.path) && file.lastModified == 0L) {
                                    file.lastModified = MediaStoreHelper.getDuration(file.path)
                                }
                            }
                            matchedFolder.mediaFileList = mediaStoreFolder.mediaFileList
                        }
                    }
                }
                var index = 0
                val folderIterator = folders.iterator()
                while (folderIterator.hasNext()) {
                    val folder = folderIterator.next()
                    // Works because MediaStore-only folders were appended after the cached ones,
                    // so indices line up with cachedFolderCount.
                    val hasCachedFolder = index < cachedFolderCount
                    index++
                    val folderPath = folder.path
                    if (folder.mediaFileList != null && folderPath != null) {
                        val now = System.currentTimeMillis()
                        // Lists each folder again to add recent files that neither source
                        // reported, comparing names case-insensitively with those already present.
                        val children = File(folderPath).listFiles { dir, name -> isRecentFile(now, dir, name) }
                        if (children != null) {
                            val knownNames = HashSet<String>()
                            for (file in folder.mediaFileList) {
                                if (file.name != null) {
                                    knownNames.add(file.name.lowercase(Locale.ENGLISH))
                                }
                            }
                            for (child in children) {
                                if (child.isFile && child.name.lowercase(Locale.ENGLISH) !in knownNames) {
                                    val audioTrack = AudioTrack().apply {
                                        name = child.name
                                        path = child.absolutePath
                                        if (MediaStoreHelper.isVideoFile(child.absolutePath)) {
                                            lastModified = 0L
                                        }
                                        size = child.length()
                                        duration = child.lastModified()
                                    }
                                    if (audioTrack.path.startsWith(FileUtil.safeFolderDir)) {
                                        continue
                                    }
                                    // In cached folders only newly found videos need a duration
                                    // lookup; MediaStore-only folders have all their videos looked
                                    // up below.
                                    if (hasCachedFolder && MediaStoreHelper.isVideoFile(child.absolutePath)) {
                                        audioTrack.lastModified = MediaStoreHelper.getDuration(audioTrack.path)
                                    }
                                    folder.mediaFileList.add(audioTrack)
                                }
                            }
                        }
                        // Every video in a MediaStore-only folder gets its duration from
                        // getDuration, replacing the value read from the cursor.
                        if (!hasCachedFolder) {
                            for (file in folder.mediaFileList) {
                                if (MediaStoreHelper.isVideoFile(file.path)) {
                                    file.lastModified = MediaStoreHelper.getDuration(file.path)
                                }
                            }
                        }
                        // Empty folders are removed; when MediaStore returned nothing this pass is
                        // skipped and cached folders stay as loaded.
                        if (folder.getCount() == 0) {
                            folderIterator.remove()
                        }
                    }
                }
            }
            val recentFiles = flattenFiles(folders)
            notifyListeners(false, recentFiles)
            saveRecentData(folders)
            // Cleared only after results are delivered and the cache written.
            scanning.set(false)
        }
    }

    /**
     * Does nothing without storage permission; otherwise queues a scan on the single worker
     * thread.
     */
    fun requestScan(isPartial: Boolean) {
        if (CommonUtils.hasStoragePermission()) {
            executor.execute { scanInBackground(isPartial) }
        }
    }

    private fun scanInBackground(isPartial: Boolean) {
        scan(isPartial)
    }

    /**
     * Drops every listener and the stored list; the cache file and the scanning flag are left as
     * they are.
     */
    fun clear() {
        listeners.clear()
        recentFiles.clear()
    }

    /**
     * Returns the live list rather than a copy; its contents are replaced on the main thread after
     * each notification.
     */
    fun getRecentFiles(): ArrayList<AudioTrack> = recentFiles

    fun getListeners(): MutableList<Listener> = listeners

    fun getScanning(): AtomicBoolean = scanning
}
