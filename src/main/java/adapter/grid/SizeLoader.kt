/*
 * Shows a per-category summary value in a TextView, either a byte size, a storage-usage percentage
 * or an account count, and caches each value by integer type in a shared SparseArray. getOrCreate
 * keeps one SizeLoader per type and points it at the newest TextView. bind shows any cached value
 * first, then loads only when nothing is cached or the loader is dirty. Each type reads its own
 * source, often on an IO coroutine, and every result passes through setTextAndPutSize, which
 * clears the loading flag and writes the cache and text on the main thread.
 */
package adapter.grid

import android.os.Environment
import android.util.SparseArray
import android.widget.TextView
import app.db.CloudAccountStore
import loader.LoadCallback
import loader.Loader
import app.model.FileItem
import app.storage.AppEntry
import app.util.DlgUtils
import app.util.FileListLoader
import app.util.MediaStoreHelper
import app.util.FileUtil
import app.util.PrefStore
import app.util.StorageUtils
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.CommonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

class SizeLoader private constructor(private val type: Int, private var textView: TextView) {
    /**
     * Set by markAllDirty; bind then reloads even after showing a cached value.
     */
    var dirty: Boolean = false
    /**
     * Prevents overlapping loads for this type; it is cleared at the start of setTextAndPutSize,
     * before the -1 check.
     */
    private var loading: Boolean = false

    fun bind() {
        val cached = sizeCache.get(type)
        if (cached != null) {
            val str: String?
            // Type 4 shows a count, type 16 a usage percentage, the rest a file size
            when (type) {
                // With a cached value of 3, R.string.h is formatted with 3; with 1, R.string.f is
                // used; with 0, the text is left empty.
                4 ->                     if (cached > 0) {
                    val count = cached.toInt()
                    val resId =
                        if (count > 1) R.string.h else R.string.f
                    str = MyApplication.getInstance().getString(resId, count)
                } else {
                    str = ""
                }

                16 -> str = cached.toString() + "%"

                else -> str = CommonUtils.formatFileSize(cached)
            }

            textView.text = str

            // The cached value stays visible while a dirty loader reloads in the background.
            if (!dirty) {
                return
            }
        }

        loadByType()
        // Cleared as soon as the load starts, not when its result arrives.
        dirty = false
    }

    fun updateTextView(textView: TextView) {
        this.textView = textView
    }

    private fun loadByType() {
        if (loading) {
            return
        }
        loading = true

        when (type) {
            // These types read a stored total whose default of -1 means nothing is stored, so
            // setTextAndPutSize leaves the text and cache untouched.
            1 -> setTextAndPutSize(PrefStore.getLong("media_total_size_0", -1L))

            2 -> setTextAndPutSize(PrefStore.getLong("media_total_size_1", -1L))

            3 -> setTextAndPutSize(PrefStore.getLong("media_total_size_2", -1L))

            7 -> setTextAndPutSize(PrefStore.getLong("media_total_size_3", -1L))

            9 -> setTextAndPutSize(PrefStore.getLong("media_total_size_5", -1L))

            6 -> FileListLoader().load(object : LoadCallback<AppEntry> {
                override fun onLoaded(results: List<AppEntry?>, loader: Loader<AppEntry>) {
                    // Summed on the main thread, with null entries counted as 0.
                    GlobalScope.launch(Dispatchers.Main) {
                        var totalSize: Long = 0L
                        for (entry in results) {
                            totalSize += entry?.size ?: 0L
                        }
                        setTextAndPutSize(totalSize)
                    }
                }
            })

            16 -> GlobalScope.launch(Dispatchers.IO) {
                val primaryStoragePath = StorageUtils.getPrimaryStoragePath()
                val usedSpace = StorageUtils.getUsedSpace(primaryStoragePath)
                val totalSpace = StorageUtils.getTotalSpace(primaryStoragePath)
                // With 30 used and 120 total, this gives 25.0f, shown as "25%". If both values are
                // 0, the result is NaN, which becomes 0.
                val percent = usedSpace * 100.0f / totalSpace
                var result = percent
                if (percent.isNaN()) {
                    result = 0.0f
                }
                launch(Dispatchers.Main) {
                    setTextAndPutSize(result.roundToLong())
                }
            }

            12 -> MediaStoreHelper.findLargeFilesAsync { list ->
                setSizeWithFile(list)
            }

            4 -> GlobalScope.launch(Dispatchers.IO) {
                // Only the number of accounts is used, and it is shown as a count, not a size.
                val count = CloudAccountStore.getAccounts().size
                launch(Dispatchers.Main) {
                    setTextAndPutSize(count.toLong())
                }
            }

            5 -> GlobalScope.launch(Dispatchers.IO) {
                val totalSize: Long =
                    FileUtil.getFileSize(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
                launch(Dispatchers.Main) {
                    setTextAndPutSize(totalSize)
                }
            }
        }
    }

    /**
     * Both -1 and a destroyed or finishing activity leave the cache and text unchanged, so a later
     * bind will load again.
     */
    private fun setTextAndPutSize(size: Long) {
        loading = false
        if (size == -1L) {
            return
        }
        // Posting to Main lets setSizeWithFile call this from an IO coroutine.
        GlobalScope.launch(Dispatchers.Main) {
            val context = textView.getContext()
            val activity = DlgUtils.findActivity(context)
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // The cache is written only when the view can show the value, so cache and text
                // stay in step.
                sizeCache.put(type, size)
                var str: String?
                when (type) {
                    4 ->                             if (size > 0) {
                        val count = size.toInt()
                        val resId =
                            if (count > 1) R.string.h else R.string.f
                        str =
                            MyApplication.getInstance().getString(resId, count)
                    } else {
                        str =
                            ""
                    }

                    16 -> str = size.toString() + "%"

                    else -> str = CommonUtils.formatFileSize(size)
                }
                textView.text = str
            }
        }
    }

    private fun setSizeWithFile(list: ArrayList<FileItem>?) {
        GlobalScope.launch(Dispatchers.IO) {
            var totalSize: Long = 0L
            // A null list gives a total of 0, which is still cached and shown.
            if (list != null) {
                for (file in list) {
                    totalSize += file.length()
                }
            }
            setTextAndPutSize(totalSize)
        }
    }

    companion object {
        private val sizeCache: SparseArray<Long> = SparseArray<Long>()
        /**
         * Holds one loader per type for the process. Each loader keeps its last TextView.
         */
        private val loaders: HashMap<Int, SizeLoader> = HashMap<Int, SizeLoader>()

        fun markAllDirty() {
            for (loader in loaders.values) {
                loader.dirty = true
            }
        }

        fun getCachedSize(type: Int): Long {
            // Returns -1 when nothing is cached for the type, the same value used for "no value"
            // elsewhere.
            return sizeCache.get(type) ?: -1L
        }

        @JvmStatic
        fun getOrCreate(type: Int, textView: TextView): SizeLoader {
            var loader = loaders.get(type)
            if (loader != null) {
                // Later results go to this newest view instead of the one the loader was created
                // with.
                loader.updateTextView(textView)
                return loader
            } else {
                loader = SizeLoader(type, textView)
                loaders.put(type, loader)
                return loader
            }
        }

        /**
         * Seeds a value, so the next bind shows it without loading unless the loader is dirty.
         */
        fun putCachedSize(type: Int, size: Long) {
            sizeCache.put(type, size)
        }
    }
}
