/*
 * Deletes a set of junk file paths off the main thread and posts true to a LiveData once the whole
 * pass has finished. Image files go to the recycle bin through FileUtils, and every other existing
 * file is deleted directly.
 */
package app.junk

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dbfiles.FileUtils
import core.AppContextHolder
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JunkCleanViewModel : ViewModel() {
    private val result = MutableLiveData<Boolean>()

    fun cleanJunk(junkPaths: Set<String>) {
        viewModelScope.launch {
            // An empty set reports success right away without switching to the IO dispatcher.
            if (junkPaths.isEmpty()) {
                result.value = true
                return@launch
            }

            withContext(Dispatchers.IO) {
                for (path in junkPaths) {
                    val file = File(path)
                    // Paths that no longer exist are skipped silently.
                    if (file.exists()) {
                        // Image files are handled separately from plain deletion
                        if (isImageFile(path)) {
                            FileUtils.moveToRecycleBin(path, AppContextHolder.context)
                        } else {
                            FileUtils.deleteFile(file)
                        }
                    }
                }
            }
            // Set on the main thread after withContext returns, so observers see true only after
            // every path has been handled.
            result.value = true
        }
    }

    fun getResult(): MutableLiveData<Boolean> = result

    /**
     * Matching ignores case, so "A.JPG" counts as an image, while ".webp" or ".gif" files are
     * deleted instead.
     */
    fun isImageFile(path: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        val lowerPath = path.lowercase(Locale.getDefault())
        return lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")
    }
}
