package storage

import android.net.Uri
import android.provider.DocumentsContract
import filemanger.manager.iostudio.manager.MyApplication

/**
 * Space figures of the document provider root that a SAF (content://) URI lives on, as the
 * provider reports them in its roots table.
 */
object UriStorage {
    /** available is Long.MAX_VALUE when the provider reports no figure for the root. */
    class Stats(val available: Long)

    @JvmStatic
    fun queryStats(uri: Uri): Stats {
        val context = MyApplication.getApp()
        var available = Long.MAX_VALUE
        try {
            val documentId = if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentsContract.getDocumentId(uri)
            } else {
                DocumentsContract.getTreeDocumentId(uri)
            }
            // Document ids of storage volumes are "<root id>:<path>", e.g. "primary:Download".
            val rootId = documentId.substringBefore(':')
            context.contentResolver.query(
                DocumentsContract.buildRootsUri(uri.authority),
                arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_AVAILABLE_BYTES),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) == rootId && !cursor.isNull(1)) {
                        available = cursor.getLong(1)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Stats(available)
    }
}
