/*
 * Removes a chosen set of junk file paths off the main thread and reports completion through
 * LiveData. clean launches in viewModelScope and walks the paths on IO. Image paths are moved to
 * the recycle bin and other paths are deleted outright; back on the main thread it sets
 * cleanFinished to true.
 */
package junk.scan

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import core.AppContextHolder
import app.dbfiles.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

class JunkCleanViewModel : ViewModel() {
    /**
     * Set to each path just before it is handled; postValue is used because the loop runs on IO.
     */
    private val currentPath = MutableLiveData<String>()
    private val _cleanFinished = MutableLiveData<Boolean>()
    val cleanFinished: LiveData<Boolean>
        get() = _cleanFinished

    /**
     * Starts the junk cleaning process
     * @param junkPaths The paths of files to be cleaned
     */
    fun clean(junkPaths: Set<String>) {
        viewModelScope.launch {
            // An empty set still reports completion, so observers are not left waiting.
            if (junkPaths.isEmpty()) {
            _cleanFinished.value = true
                return@launch
            }
            // 清理缓存文件并更新UI
            withContext(Dispatchers.IO) {
                for (path in junkPaths) {
                    currentPath.postValue(path)
                    val file = File(path)
                    // Paths that no longer exist are skipped without any signal.
                    if (!file.exists()) continue

                    if (isImageFile(path)){
                        FileUtils.moveToRecycleBin(path, AppContextHolder.context)
                    }else{
                        FileUtils.deleteFile(file)
                    }
                }
            }
            // Runs on the main thread only after withContext returns, that is, after every path
            // has been handled.
            _cleanFinished.value = true
        }
    }
    /**
     * Case-insensitive extension test: "A.JPG" gives true, "a.gif" gives false, and an empty
     * string gives false.
     */
    fun isImageFile(str: String): Boolean {
        if (TextUtils.isEmpty(str)) return false
        return (str.lowercase(Locale.getDefault()).endsWith(".png")
                || str.lowercase(Locale.getDefault()).endsWith(".jpg")
                || str.lowercase(Locale.getDefault()).endsWith(".jpeg"))
    }

}
