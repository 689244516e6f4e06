package fragment

import analytics2.Analytics
import analytics2.ViewConfig
import app.db.SortRuleStore
import app.dialog.LayoutChoiceDialog
import app.model.FileItem
import app.model.UriDocumentFile
import app.storage.MediaItem
import app.util.AppSettings
import app.util.PrefStore
import app.util.SortHelper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import event.FileListRefreshEvent
import event.ViewTypeChangedEvent
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 *
 * USB 文件列表。
 */
class UsbExploreFragment : BaseMediaFragment(){

    private suspend fun loadDataSource(): List<MediaItem> {
        return loadFromPath(getCurrentDir())
    }

    private suspend fun loadFromPath(fileInfo: FileItem?): ArrayList<MediaItem> {
        val list = ArrayList<MediaItem>()
        // A null directory, or a null listing from listFiles(), yields an empty list.
        fileInfo ?: return list
        val showHidden = AppSettings.isShowHidden()
        val files = fileInfo.listFiles()
        files?.let { it ->
            val listDir = ArrayList<MediaItem>()
            val listFile = ArrayList<MediaItem>()
            for (file in it) {
                if (!showHidden && file.name.startsWith(".")){
                    continue
                }
                if (!file.isDirectory) {
                    listFile.add(
                        MediaItem(
                            file.length(),
                            file.lastModified(),
                            file.absolutePath2,
                            file.name,
                            false
                        )
                    )
                    continue
                }
                // Folders get size 0 and count -1; getSubCount writes the real count later.
                listDir.add(
                    MediaItem(
                        0,
                        file.lastModified(),
                        file.absolutePath2,
                        file.name,
                        true,
                        -1
                    )
                )
            }
            // Sorting runs on Dispatchers.Default and the results are appended inside this block,
            // so the list is complete before it is returned.
            withContext(Dispatchers.Default) {
                // A rule saved for this folder under media type 18 overrides the global sort
                // settings.
                val fileSort = SortRuleStore.getInstance()
                    .queryRule(fileInfo.absolutePath2, 18)
                val sortSettings = fileSort?.let {
                    intArrayOf(it.first, it.second)
                } ?: getSortSettings()
                // Folders are not sorted by sort type 3; they use sort type 1 with order 5 or 4 instead
                if (sortSettings[0] == 3) {
                    // With settings [3, 4], folders sort with (1, 5) while files keep (3, 4); any
                    // other order value becomes 4.
                    SortHelper.sortDocFiles(
                        1,
                        if (sortSettings[1] == 4) 5
                        else 4, listDir
                    )
                } else {
                    SortHelper.sortDocFiles(
                        sortSettings[0],
                        sortSettings[1], listDir
                    )
                }
                // Folders always come before files, and each group is sorted on its own.
                list.addAll(listDir)
                SortHelper.sortDocFiles(sortSettings[0], sortSettings[1], listFile)
                list.addAll(listFile)
            }
        }
        return list
    }

    private suspend fun getSubCount(mediaFileInfo: MediaItem) {
        var count = 0
        val filePath = mediaFileInfo.path
        withContext(Dispatchers.IO) {
            UriDocumentFile(filePath).listFiles()?.let {
                it.forEach { file ->
                    if(!file.name.startsWith(".") || AppSettings.isShowHidden()){
                        count++
                    }
                }
            }
        }

        // This runs after the IO block returns, back on the caller's context, before the adapter
        // is notified.
        mediaFileInfo.count =count
        // Partial refresh of the item with payload 102
        mAdapter?.notifyItemChanged(mAdapter?.items?.indexOf(mediaFileInfo) ?: 0, 102)
    }

    private suspend fun confirmSort(applyAll: Boolean, sortType: Int, sortByType: Int) {
        PrefStore.putBoolean("apply_to_all_folder_check_usb", applyAll)
        // Apply-to-all drops every per-folder rule for type 18 and stores the choice as the global
        // sort; otherwise only the current folder gets a rule.
        if (applyAll) {
            withContext(Dispatchers.IO){
                resetSort(sortType, sortByType)
            }
        } else {
            withContext(Dispatchers.IO){
                saveSort(sortType, sortByType)
            }
        }
        // The reload starts only after the storage write finishes, so it reads the new rule.
        loadData()
        EventBus.getDefault().post(FileListRefreshEvent())
    }

    private fun resetSort(sortType: Int, sortByType: Int) {
        SortRuleStore.getInstance().deleteByMediaType(18)
        SortHelper.setFileSort(sortType)
        SortHelper.setFileSubSort(sortByType)
    }

    private fun saveSort(sortType: Int, sortByType: Int) {
        SortRuleStore.getInstance()
            .saveRule(getCurrentDir()?.absolutePath2, 18, sortType, sortByType)
    }

    override fun onDenied() {
        ToastUtils2.show(R.string.p1)
    }

    class EnableOnTextChangedWatcher(
        private val mRenameButton: TextView?,
        private val textError: TextView
    ) : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {
            // The rename button is enabled only for non-empty text, and any edit hides the error.
            mRenameButton?.isEnabled = !TextUtils.isEmpty(s)
            textError.visibility = View.GONE
        }
    }

    suspend fun delayedView(activity: FragmentActivity) {
        // After 500 ms, the popup is shown only if the anchor view exists.
        delay(500)
        activity.findViewById<View>(R.id.a6w)?.let {
            LayoutChoiceDialog.setCurrentPopup(activity, it)
        }
    }

    class ViewOptionsCallback : LayoutChoiceDialog.ChoiceListener {
        override fun getSelection(): Int {
            return PrefStore.getInt(
                "view_icon_size",
                if (getIndex() == 0) ViewConfig.viewIconSize else 1
            )
        }

        override fun onChoiceConfirmed(
            selection: Int,
            selectionSecondary: Int
        ) {
            // Selection 1 with secondary 0 logs "Grid_Smaller_Storage"; any other selection logs
            // List, and any nonzero secondary logs Bigger.
            Analytics.trackEvent("View", ((if (selection == 1) "Grid" else "List") + '_'.toString() + (if (selectionSecondary == 0) "Smaller" else "Bigger") + "_Storage"))
            PrefStore.putInt("view_type", selection)
            PrefStore.putInt(
                "view_icon_size",
                selectionSecondary
            )
            EventBus.getDefault().post(ViewTypeChangedEvent())
        }

        override fun getIndex(): Int {
            return PrefStore.getInt("view_type", 0)
        }

    }

}
