package cloud

import analytics2.Analytics
import analytics2.ViewConfig
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.cloud.CloudFile
import app.cloud.CloudStorage
import app.db.SortRuleStore
import app.dialog.LayoutChoiceDialog
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import event.CloudReloadEvent
import app.model.CloudFileInfo
import app.util.DlgUtils
import app.util.PrefStore
import app.util.SortHelper
import com.blankj.utilcode.util.FileUtils
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class CloudExploreFragment {

    class CloudViewOption(private val accountType: String) : LayoutChoiceDialog.ChoiceListener {
        override fun getIndex(): Int {
            return PrefStore.getInt2("view_type_cloud_$accountType", 0)
        }

        override fun getSelection(): Int {
            return PrefStore.getInt2(
                "view_icon_size_cloud_$accountType",
                if (getIndex() == 0) ViewConfig.getViewIconSize() else 1
            )
        }

        override fun onChoiceConfirmed(viewChoice: Int, iconChoice: Int) {
            val name: String
            name = when (accountType) {
                "com.google" -> "GoogleDrive"
                "com.one.drive" -> "OneDrive"
                "com.dropbox" -> "Dropbox"
                else -> ""
            }
            // For example, viewChoice 1, iconChoice 0 on "com.dropbox" logs
            // "Grid_Smaller_Dropbox". Other account types end with '_'.
            Analytics.trackEvent(
                "View",
                (if (viewChoice == 1) "Grid" else "List") + '_' + (if (iconChoice == 0) "Smaller" else "Bigger") + '_' + name
            )
            PrefStore.putInt2("view_type_cloud_$accountType", viewChoice)
            PrefStore.putInt2("view_icon_size_cloud_$accountType", iconChoice)
            // The prefs are written before the reload event is posted, so the reload reads the new
            // choice.
            EventBus.getDefault().post(CloudReloadEvent())
        }

    }

    class ConfirmDialogCallback(
        private val editText: EditText,
        private val cloudFragment: CloudExploreFragment,
        private val errorTextView: TextView?,
        private val isFile: Boolean
    ) : MultiOptionDialog.ActionListener() {
        override fun onPositiveClick(dialog: SizedDialog) {
            val fileName = editText.text.toString()
            // errorTextView must be non-null here, or this throws.
            if (cloudFragment.validateFileNameFor(fileName, errorTextView!!)) {
                // An invalid name keeps the dialog open.
                DlgUtils.dismiss(dialog)
                cloudFragment.doMkdirOf(fileName, isFile)
            }
        }
    }

    class InputWatcher internal constructor(
        private val positiveButton: TextView?,
        private val hint: TextView
    ) : TextWatcher {

        override fun afterTextChanged(str: Editable) {
            if (positiveButton != null) {
                // The confirm button stays disabled while the input is empty, and any edit hides
                // the hint.
                positiveButton.isEnabled = !TextUtils.isEmpty(str)
            }
            hint.visibility = View.GONE
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        }

    }

    private class mkdirJob(
        private val isFile: Boolean,
        private val name: String,
        private val serviceCallbacks: CloudExploreFragment
    ) : suspend CoroutineScope.() -> String {
        operator override suspend fun invoke(receiver: CoroutineScope): String {
            // Stays empty when the call fails or no cloud source exists.
            var newId = ""
            try {
                newId = if (isFile) {
                    Analytics.trackEvent("CreateFileFormat", FileUtils.getFileExtension(name))
                    serviceCallbacks.getCloudSourceOf()?.uploadFile(
                        name,
                        0L,
                        null,
                        app.util.FileUtil.getMimeType(name) ?: "text/*",
                        serviceCallbacks.getFolderId(),
                        null
                    ) ?: ""
                } else {
                    serviceCallbacks.getCloudSourceOf()?.createFolder(
                        name,
                        serviceCallbacks.getFolderId()
                    ) ?: ""
                }
            } catch (e: IOException) {
                e.printStackTrace()
                serviceCallbacks.getCloudSourceOf()?.onError(e)
            }
            return newId
        }
    }

    private class thumbnailLoadJob(
        private val file: CloudFile,
        private val cloudFragment: CloudExploreFragment
    ) :
        suspend CoroutineScope.() -> String? {
        operator override suspend fun invoke(receiver: CoroutineScope): String? {
            var result: String? = null
            try {
                result = cloudFragment.getCloudSourceOf()?.getFileLink(file)
            } catch (e: IOException) {
                e.printStackTrace()
                cloudFragment.getCloudSourceOf()?.onError(e)
                // A failed link lookup yields an empty string. A null result means there was no
                // cloud source.
                result = ""
            }
            return result
        }
    }

    private class cloudThumbnailJob(
        private val file: CloudFile,
        private val cloudFragment: CloudExploreFragment
    ) : suspend CoroutineScope.() -> Unit {
        operator override suspend fun invoke(receiver: CoroutineScope) {
            val thumbnail = withContext(Dispatchers.IO, thumbnailLoadJob(file, cloudFragment))
            file.thumbnailUrl = thumbnail
            // The payload limits the rebind to the thumbnail. Position 0 is used only when the
            // adapter or its items are null.
            cloudFragment.adapter?.notifyItemChanged(cloudFragment.adapter?.items?.indexOf(file) ?: 0, 105)
        }
    }

    /**
     * 异步加载目录文件数量
     */
    private class dirCountLoadJob(private val item: CloudFile, private val cloudFragment: CloudExploreFragment) :
        suspend CoroutineScope.() -> Unit {

        var folderSize = 0

        operator override suspend fun invoke(receiver: CoroutineScope) {
            try {
                folderSize = cloudFragment.getCloudSourceOf()?.getRevision(item.id) ?: 0
            } catch (e: IOException) {
                e.printStackTrace()
                cloudFragment.getCloudSourceOf()?.onError(e)
            } catch (e: SecurityException) {
                e.printStackTrace()
                cloudFragment.getCloudSourceOf()?.onError(e)
            }
        }
    }

    private class dirCountJob(
        private val item: CloudFile,
        private val cloudFragment: CloudExploreFragment
    ) : suspend CoroutineScope.() -> Unit {
        operator override suspend fun invoke(receiver: CoroutineScope) {
            val countJob = dirCountLoadJob(item, cloudFragment)
            // The job is joined before its result is read, so folderSize holds the finished value
            // or stays 0 on failure.
            receiver.launch(Dispatchers.IO, block = countJob).join()
            item.dirCount = countJob.folderSize
            cloudFragment.adapter?.notifyItemChanged(cloudFragment.adapter?.items?.indexOf(item) ?: 0, 102)
        }
    }

    private class loadDataFilterJob(
        private val cloudFragment: CloudExploreFragment,
        private val filter: List<CloudFile>?,
        private val data: ArrayList<CloudFile>
    ) :
        suspend CoroutineScope.() -> Boolean {

        operator override suspend fun invoke(receiver: CoroutineScope): Boolean {
            val others = ArrayList<CloudFile>()
            val starred = ArrayList<CloudFile>()
            val type = cloudFragment.getCurrentAccount()?.type ?: "com.google"
            val typeIndex = cloudFragment.accountTypeIndexOf(type)
            // Each account type reads its own sort rules: typeIndex 2 gives mediaType 106.
            val mediaType = 104 + typeIndex
            val sortSaved = SortRuleStore.getInstance().queryRule(cloudFragment.getSortKey(), mediaType)
            // Without a saved rule the fragment's default range is used. A saved rule supplies
            // (first, second) in the same order as sorts[0] and sorts[1].
            val sorts = if (sortSaved == null) cloudFragment.sortRangeOf else intArrayOf(
                sortSaved.first,
                sortSaved.second
            )
            // When sorts[0] is 2, starred items with modifiedTime -1 are split out and placed
            // ahead of the other starred items.
            val onTop = sorts[0] == 2
            val deletedSpecial =
                lazy { ArrayList<CloudFile>() }
            this.filter?.forEach { e ->
                if (e.isShared && cloudFragment.isCloudSelectionAllowed()) {
                    return@forEach
                }
                e.description = cloudFragment.relativePath
                e.account = cloudFragment.getCurrentAccount()
                if (e.isStarred) {
                    if (onTop && e.modifiedTime == -1L) {
                        deletedSpecial.value.add(e)
                    } else {
                        starred.add(e)
                    }
                } else if (!cloudFragment.isSpecialCodeOf) {
                    others.add(e)
                }
            }
            // Sort kind 3 is replaced by kind 1. Its second value becomes 5 when sorts[1] is 4,
            // and 4 otherwise.
            if (sorts[0] == 3) {
                SortHelper.sortVideoFiles(
                    1,
                    if (sorts[1] == 4) 5 else 4,
                    starred
                )
            } else {
                SortHelper.sortVideoFiles(sorts[0], sorts[1], starred)
            }
            // onTop is checked first, so the lazy list is only created when an item was actually
            // added to it.
            if (onTop && deletedSpecial.value.isNotEmpty()) {
                SortHelper.sortVideoFiles(
                    1,
                    4,
                    deletedSpecial.value
                )
                data.addAll(deletedSpecial.value)
            }
            data.addAll(starred)
            SortHelper.sortVideoFiles(sorts[0], sorts[1], others)
            // Final order is the split-out starred items, then starred, then the rest. The result
            // is false when `others` is empty, because ArrayList.addAll reports whether the list
            // changed.
            return data.addAll(others)
        }
    }

    private class saveItemsJob(private val items: java.util.ArrayList<CloudFile>) :
        suspend CoroutineScope.() -> Unit {

        operator override suspend fun invoke(receiver: CoroutineScope) {
            for (cloudFile in this.items) {
                val model = CloudFileInfo(cloudFile)
                FaceDBHelper.putFile(model.absolutePath2, cloudFile)
            }
        }
    }

    private class fetchShareListJob(
        private val cloudFragment: CloudExploreFragment,
        private val cloudStorage: CloudStorage,
        private val callback: (String?) -> Unit
    ) : suspend CoroutineScope.() -> List<CloudFile>? {

        operator override suspend fun invoke(receiver: CoroutineScope): List<CloudFile>? {
            var collection: List<CloudFile>? = null
            try {
                collection =
                    if ("SHARE_DRIVE" == cloudFragment.getFolderId()) {
                        cloudStorage.listRootFiles()
                    } else {
                        cloudStorage.listFiles(cloudFragment.getFolderId())
                    }
                val currentAccount = cloudFragment.getCurrentAccount()
                if (currentAccount != null) {
                    // A null listing returns before the cache is pruned.
                    val list: List<CloudFile> = collection ?: return collection
                    // Drops cached entries under this path whose names are no longer listed.
                    FaceDBHelper.retainNames(currentAccount, this.cloudFragment.relativePath, list.map { it.name }
                        .toSet())
                }
            } catch (e: IOException) {
                e.printStackTrace()
                cloudStorage.onError(e)
                // The callback gets the exception message, and the job then returns null.
                this.callback(e.message)
            }
            return collection
        }
    }

    private class sortConfirmJob(
        private val mediaType: Int,
        private val order: Int,
        private val pathKey: String,
        private val sortBy: Int
    ) : suspend CoroutineScope.() -> Unit {

        operator override suspend fun invoke(receiver: CoroutineScope) {
            // Saved rules for this media type are removed before the new sort for pathKey is
            // stored.
            SortRuleStore.getInstance().deleteByMediaType(mediaType)
            SortHelper.setCloudFileSort(order, pathKey)
            SortHelper.setCloudFileSubSort(sortBy, pathKey)
        }
    }
}
