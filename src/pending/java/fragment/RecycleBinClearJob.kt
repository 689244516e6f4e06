/*
 * Shows a toast, calls the fragment's setEditMode, deletes the given items, then refreshes the
 * fragment's empty hint.
 */
package fragment

import app.model.FileItem

import files.fileexplorer.filemanager.R

import format2.ToastUtils2

class RecycleBinClearJob(private val fragment: FileExploreFragment, private val items: ArrayList<FileItem>) {
    fun run() {
        ToastUtils2.show(R.string.fe)
        fragment.setEditMode()
        fragment.deleteFilesEntry(items)
        fragment.refreshEmptyHint()
    }
}
