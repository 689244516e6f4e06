/*
 * Walks storage volumes or one folder, records each file's length, rolls those lengths up into
 * total sizes for every ancestor directory, and passes files over 100 KiB to DuplicateFileFinder.
 * Folder totals live in one shared concurrent map that getFolderSize reads and buildParentSizes
 * replaces wholesale. traverseAllFiles only returns raw per-file sizes, while traverseFolder
 * builds the map itself. Afterwards, updateFileParentSize rescans one directory, shifts each
 * cached ancestor by the size difference and notifies listeners of each path it touches.
 */
package duplicate

import app.util.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class StorageAnalyst private constructor() {

    interface Listener {
        fun onPathChanged(path: String)
    }

    private object SingletonHolder {
        val INSTANCE = StorageAnalyst()
    }

    companion object {
        val instance: StorageAnalyst = SingletonHolder.INSTANCE
    }

    private val listeners: MutableList<Listener> by lazy { ArrayList() }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Null until buildParentSizes first runs. Keys are absolute directory paths, never file paths,
     * and values are total bytes beneath them. Volatile makes a freshly assigned map visible to
     * the IO threads.
     */
    @Volatile
    private var fileSizes: ConcurrentHashMap<String, Long>? = null

    /**
     * Adds each file's length to every ancestor up to the root. For example, /a/b/c 10 bytes and
     * /a/d 5 bytes give /a/b=10, /a=15 and /=15.
     */
    fun buildParentSizes(fileMap: HashMap<String, Long>) {
        val parentMap = HashMap<String, Long>()
        for (entry in fileMap) {
            var parent = File(entry.key).parentFile
            while (parent != null) {
                parentMap[parent.absolutePath] = (parentMap[parent.absolutePath] ?: 0L) + entry.value
                parent = parent.parentFile
            }
        }
        fileSizes = ConcurrentHashMap(parentMap)
    }

    /**
     * Returns 0 for unknown paths, for file paths and before any map exists.
     */
    fun getFolderSize(path: String): Long = fileSizes?.get(path) ?: 0L

    /**
     * Returns the total length of all files under file and stores the totals of its
     * subdirectories. The ancestor walk stops at file itself, so its own entry is set from result
     * and its ancestors are left to the caller.
     */
    private suspend fun getFileSize(file: File): Long = coroutineScope {
        var result = 0L
        val childSizes = async(Dispatchers.IO) {
            val parentMap = HashMap<String, Long>()
            val fileMap = HashMap<String, Long>()
            file.walk().forEach {
                when {
                    // On cancellation the walk stops with parentMap still empty. Result then stays
                    // 0, and 0 is cached for file.
                    !isActive -> return@async parentMap
                    it.isFile -> fileMap[it.absolutePath] = it.length()
                }
            }
            for (entry in fileMap) {
                result += entry.value
                var parent = File(entry.key).parentFile
                while (parent != null && parent.absolutePath != file.absolutePath) {
                    parentMap[parent.absolutePath] = (parentMap[parent.absolutePath] ?: 0L) + entry.value
                    parent = parent.parentFile
                }
            }
            parentMap
        }.await()
        for (entry in childSizes) {
            fileSizes?.set(entry.key, entry.value)
        }
        fileSizes?.set(file.absolutePath, result)
        result
    }

    private fun notifyListeners(path: String?) {
        path?.let {
            for (listener in listeners) {
                listener.onPathChanged(it)
            }
        }
    }

    suspend fun traverseAllFiles(onProgress: ((String) -> Void?)? = null) = coroutineScope {
        val fileMap = HashMap<String, Long>()
        // Shared by all volume jobs so progress is reported at most every 50 ms overall
        var lastProgressPublishTime = 0L
        StorageUtils.getAllVolumes()
                .filter { !it.isUsb }
                .map { volumeInfo ->
                    async(Dispatchers.IO) {
                        val map = HashMap<String, Long>()
                        File(volumeInfo.path).walk().forEach {
                            when {
                                // A cancelled volume job returns the files gathered so far instead
                                // of throwing.
                                !isActive -> return@async map
                                it.isFile -> {
                                    if (onProgress != null && System.currentTimeMillis() - lastProgressPublishTime > 50L) {
                                        onProgress.invoke(it.absolutePath)
                                        lastProgressPublishTime = System.currentTimeMillis()
                                    }
                                    val fileSize = it.length()
                                    map[it.absolutePath] = fileSize
                                    // Only files strictly larger than 102,400 bytes are handed to
                                    // DuplicateFileFinder.
                                    if (fileSize > 1024 * 100L) {
                                        DuplicateFileFinder.getInstance().addPath(it.absolutePath, fileSize)
                                    }
                                }
                            }
                        }
                        map
                    }
                }
                .forEach {
                    // Jobs are awaited in volume order, but all of them already run in parallel on
                    // IO.
                    fileMap.putAll(it.await())
                }
        // Per-file sizes only; the caller must pass them to buildParentSizes to get folder totals.
        fileMap
    }

    suspend fun traverseFolder(path: String) = coroutineScope {
        withContext(Dispatchers.IO) {
            val fileMap = HashMap<String, Long>()
            File(path).walk().forEach {
                when {
                    !isActive -> return@withContext fileMap
                    it.isFile -> {
                        val fileSize = it.length()
                        fileMap[it.absolutePath] = fileSize
                        if (fileSize > 1024 * 100L) {
                            DuplicateFileFinder.getInstance().addPath(it.absolutePath, fileSize)
                        }
                    }
                }
            }
            // Replaces the whole cache, so totals from an earlier full scan outside path are
            // dropped.
            buildParentSizes(fileMap)
        }
    }

    // Updates run one at a time: each reads a folder's cached size and shifts its ancestors, so
    // two updates of the same folder (a move of several files) must not both apply the change.
    private val updateLock = Mutex()

    fun updateFileParentSize(path: String) {
        GlobalScope.launch(Dispatchers.IO) {
            updateLock.withLock {
                // A file path resolves to its containing directory, which is what gets rescanned.
                val file = with(File(path)) { if (isDirectory) this else parentFile }
                val originalSize = fileSizes?.get(file.absolutePath) ?: 0L
                // If the cached size is 300 and the rescan finds 250, delta is -50, and each
                // cached ancestor below is reduced by 50.
                val delta = getFileSize(file!!) - originalSize
                notifyListeners(file.absolutePath)
                var parent = file.parentFile
                parent?.let {
                    notifyListeners(it.absolutePath)
                }
                while (parent != null) {
                    parent.let {
                        val size = fileSizes?.get(it.absolutePath)
                        // Ancestors with no cached total are skipped, but the walk continues
                        // upward.
                        if (size != null) {
                            fileSizes?.set(it.absolutePath, size + delta)
                            // Notifies the ancestor's own parent; at the root this is null and
                            // notifyListeners ignores it.
                            notifyListeners(it.parent)
                        }
                        parent = it.parentFile
                    }
                }
            }
        }
    }

}
