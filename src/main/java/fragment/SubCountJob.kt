/*
 * Counts the visible entries of one folder into a shared IntRef, so several runs can add to one
 * total that the caller reads afterwards.
 */
package fragment

import android.net.Uri
import android.os.Build

import app.db.HideDb
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import app.util.AppSettings
import app.util.FileUtil

import kotlin.jvm.internal.Ref

class SubCountJob(private val path: String, private val fragment: FileExploreFragment, private val count: Ref.IntRef) {
    fun run() {
        val localFile = LocalFile(path)
        var list: Array<FileItem>? = localFile.listFiles()
        if (list == null) {
            // Paths that cannot be listed as plain files are listed another way
            if (Build.VERSION.SDK_INT > 31 && (path == "/storage/emulated/0/Android/data" || path == "/storage/emulated/0/Android/obb")) {
                list = fragment.listPackageDirs(path)
            } else {
                val uri = if (FileUtil.isRestrictedAndroidDir(path)) {
                    FileUtil.getDocumentUri(path)
                } else if (FileUtil.isScopedStorageUri(path)) {
                    Uri.parse(path)
                } else {
                    // A path that is neither restricted nor a scoped-storage URI gets no URI, so
                    // the list stays null and the count is unchanged.
                    null
                }
                var documentFile: UriDocumentFile? = null
                if (uri != null) {
                    documentFile = UriDocumentFile(uri)
                }
                if (documentFile != null) {
                    list = documentFile.listFiles()
                }
            }
        }
        if (list != null) {
            for (item in list) {
                val name = item.getName()
                // Example: with show-hidden off, a folder holding ".nomedia" and "a.jpg" adds at
                // most 1, and only if HideDb does not match the path of a.jpg.
                if (name.startsWith(".") && !AppSettings.isShowHidden()) {
                    continue
                }
                if (!HideDb.getInstance().matchesHidden(item.getAbsolutePath2(), true)) {
                    count.element++
                }
            }
        }
    }
}
