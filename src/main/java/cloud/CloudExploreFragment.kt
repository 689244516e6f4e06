/*
 * Lists one folder of a cloud account in a RecyclerView and lets the user create, select and open
 * its entries. reload runs the pipeline in one coroutine: fetchShareListJob lists the folder on
 * the IO dispatcher and trims the cache, loadDataFilterJob filters and sorts on the Default
 * dispatcher into a shared list, saveItemsJob caches each entry, and the adapter then shows the
 * list. The nested job classes are suspend function objects handed to withContext or launch. Event
 * bus events rebuild the adapter or list the folder again, and the dialog helpers check a typed
 * name before doMkdirOf runs.
 */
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
import event.RefreshEvent
import app.model.CloudFile as CloudFileInfo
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
import android.accounts.Account
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cloud.ui.BaseFileAdapter
import app.cloud.ui.GridFileAdapter
import app.cloud.ui.ListFileAdapter
import app.model.FileItem
import cache.CloudCache as FaceDBHelper
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.cloud.CloudExploreActivity
import format2.ToastUtils2
import fragment.FileListHost
import org.greenrobot.eventbus.Subscribe
import java.util.regex.Pattern

/**
 * One folder of a cloud account, listed in the list or grid layout chosen for the account type.
 * The arguments carry the folder id, its relative path and the activity's paste code; a nonzero
 * code shows folders only, as targets, with no selection.
 */
class CloudExploreFragment : Fragment(), FileListHost {
    /**
     * Used as the key for saved sort rules, as each entry's description and as the cache path
     * under which names are trimmed.
     */
    var relativePath: String = "/"
    private var folderId: String? = null
    private var code = 0
    /**
     * Kept across view destruction so that applyViewType can carry the current items into a new
     * adapter.
     */
    var adapter: BaseFileAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Set only when a fetch returns a non-null list, so a failed listing keeps needsReload true.
     */
    private var loaded = false

    /**
     * Both this and isCloudSelectionAllowed are true exactly when the paste code is nonzero.
     */
    val isSpecialCodeOf: Boolean get() = code != 0

    val isCloudSelectionAllowed: Boolean
        /**
         * The JvmName keeps this getter from clashing on the JVM with the function of the same
         * name below.
         */
        @JvmName("cloudSelectionAllowed") get() = code != 0

    fun isCloudSelectionAllowed(): Boolean = code != 0

    val currentAccount: Account?
        @JvmName("currentAccount") get() = getCurrentAccount()

    fun getCurrentAccount(): Account? = (activity as? CloudExploreActivity)?.getAccount()

    fun getCloudSourceOf(): CloudStorage? = (activity as? CloudExploreActivity)?.getCloudStorage()

    fun getFolderId(): String? = folderId

    fun currentFolderId(): String? = folderId

    fun currentPath(): String = relativePath

    fun getSortKey(): String = relativePath

    fun currentSortKey(): String = getSortKey()

    /**
     * Null while the fragment is not attached.
     */
    fun getHostContext(): android.app.Activity? = activity

    /** 104 + this index is the media type of the account type's sort rules. */
    fun accountTypeIndexOf(type: String): Int = listOf("com.google", "com.one.drive", "com.dropbox").indexOf(type).coerceAtLeast(0)

    /** The account type's saved sort kind and order, used where no rule is saved for the path. */
    val sortRangeOf: IntArray
        get() {
            // With no account the "com.google" keys are read; the defaults give {0, -1} when
            // nothing is saved.
            val type = getCurrentAccount()?.type ?: "com.google"
            return intArrayOf(PrefStore.getInt2("sort_cloud_file_$type", 0), PrefStore.getInt2("sort_cloud_file_sub_$type", -1))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read once; a missing bundle gives code 0, no folder id and the root path.
        code = arguments?.getInt("code", 0) ?: 0
        folderId = arguments?.getString("folderId")
        relativePath = arguments?.getString("relativePath") ?: "/"
        // Paired with unregister in onDestroy, so events reach the fragment while its view is
        // gone, and then only the adapter is touched.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = RecyclerView(inflater.context)
        // A folder opened later is added on top of this one: its list hides the one below.
        val background = android.util.TypedValue()
        inflater.context.theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        view.setBackgroundColor(background.data)
        recyclerView = view
        // The adapter must exist before reload finishes, because reload only hands its items to
        // the current adapter.
        applyViewType()
        reload()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so that later layout changes skip the destroyed view through the null-safe
        // calls.
        recyclerView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun applyViewType() {
        // Grid is chosen only when the stored value is 1; any other value gives the list.
        val type = getCurrentAccount()?.type ?: "com.google"
        val grid = PrefStore.getInt2("view_type_cloud_$type", 0) == 1
        val items = adapter?.items
        val newAdapter: BaseFileAdapter = if (grid) GridFileAdapter(this) else ListFileAdapter(this)
        // Items of the old adapter are moved over, so a layout switch does not empty the screen
        // before the next reload.
        newAdapter.setItems(items)
        adapter = newAdapter
        recyclerView?.layoutManager = if (grid) GridLayoutManager(context, 4) else LinearLayoutManager(context)
        recyclerView?.adapter = newAdapter
    }

    /**
     * With no thread mode given, EventBus runs this on the posting thread; CloudViewOption posts
     * the event after the layout choice is saved.
     */
    @Subscribe
    fun onCloudReload(event: CloudReloadEvent) {
        applyViewType()
        reload()
    }

    /** A copy, rename or delete finished: the folder is listed again. */
    @Subscribe
    fun onRefresh(event: RefreshEvent) {
        reload()
    }

    fun needsReload(): Boolean = !loaded

    /** Lists the folder, filters and sorts it, caches the entries by path and shows them. */
    fun reload() {
        // With no storage from the activity nothing is listed and loaded stays unchanged.
        val storage = getCloudSourceOf() ?: return
        lifecycleScope.launch {
            // A failed fetch shows its message, or a fallback string when the message is null, and
            // yields a null list.
            val list = withContext(Dispatchers.IO, fetchShareListJob(this@CloudExploreFragment, storage) { message ->
                ToastUtils2.show(message ?: MyApplication.getInstance().getString(R.string.al))
            })
            // Filled by loadDataFilterJob; after a null listing it stays empty and the adapter is
            // cleared.
            val data = ArrayList<CloudFile>()
            withContext(Dispatchers.Default, loadDataFilterJob(this@CloudExploreFragment, list, data))
            // Runs after the filter step, so only the entries that are shown get cached.
            withContext(Dispatchers.IO, saveItemsJob(data))
            loaded = list != null
            adapter?.setItems(data)
            adapter?.notifyDataSetChanged()
        }
    }

    /** Asks the storage for the file's link and shows it as the thumbnail. */
    fun openItem(file: CloudFile) {
        // Launched in lifecycleScope, so the lookup is cancelled with the fragment.
        lifecycleScope.launch(block = cloudThumbnailJob(file, this))
    }

    /** Counts the folder's children and shows the count. */
    fun previewItem(file: CloudFile) {
        lifecycleScope.launch(block = dirCountJob(file, this))
    }

    /** Starts selection: the activity shows its operations bar. */
    fun clearSelection() {
        (activity as? CloudExploreActivity)?.showCommonFragment()
    }

    /** Ends selection, once the operations bar has gone. */
    fun dismissProgress() {
        adapter?.clearSelection()
    }

    /**
     * Passes the adapter's selected count on to the activity.
     */
    fun updateSelectionCount(count: Int) {
        (activity as? CloudExploreActivity)?.setIndex(count)
    }

    fun scrollToItem(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    fun navigateToPath(path: String, folderId: String?) {
        (activity as? CloudExploreActivity)?.navigateTo(path, folderId)
    }

    /** Serves the file through the activity's local server; the given path when there is none. */
    fun uploadFile(uri: String, path: String, mime: String, length: Long): String {
        // Without the activity or its server the local path itself comes back unchanged.
        val server = (activity as? CloudExploreActivity)?.getCacheServer() ?: return path
        server.register(uri, path, mime, length)
        return server.getUrl(uri)
    }

    /**
     * Writes the error text into errorView and shows it, or hides it when the name passes.
     */
    fun validateFileNameFor(name: String, errorView: TextView): Boolean {
        var valid = true
        // Reserved characters are checked first; a name with both a reserved character and a
        // duplicate only reports the character.
        if (Pattern.compile("[*\\\\/\":?<>|]").matcher(name).find()) {
            errorView.text = MyApplication.getInstance().getString(R.string.invalid_file_name_char, "*\\/\":?<>|")
            valid = false
        } else if (adapter?.items?.any { it.name.equals(name, true) } == true) {
            errorView.setText(R.string.tip_file_exists)
            valid = false
        }
        errorView.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }

    fun doMkdirOf(name: String, isFile: Boolean) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO, mkdirJob(isFile, name, this@CloudExploreFragment))
            // The folder is listed again even if creation failed, because mkdirJob catches its own
            // IOException.
            reload()
        }
    }

    private fun toFileItem(file: CloudFile): FileItem {
        // Stamps the account and folder path on the entry itself before wrapping it, so the
        // wrapper sees them.
        file.account = getCurrentAccount()
        file.description = relativePath
        return CloudFileInfo(file)
    }

    override fun canRestore(): Boolean = false

    override fun getFirstItem(): FileItem? = adapter?.selectedItems?.firstOrNull()?.let { toFileItem(it) }

    override fun getItems(): List<FileItem>? = adapter?.items?.map { toFileItem(it) }

    override fun getSelectionCount(): Int = adapter?.selectedItems?.size ?: 0

    override fun getSelectedItems(): List<FileItem>? = adapter?.selectedItems?.map { toFileItem(it) }

    override fun getTitle2(): String = FileUtils.getFileName(relativePath)

    /**
     * False with no adapter, and true when nothing is listed, since 0 selected equals 0 items.
     */
    override fun isAllSelected(): Boolean = adapter?.let { it.selectedItems.size == it.itemCount } ?: false

    override fun replaceItem(original: FileItem?, replacement: FileItem?) {
        reload()
    }

    /**
     * Reads and saves the list or grid layout and icon size for one account type.
     */
    class CloudViewOption(private val accountType: String) : LayoutChoiceDialog.ChoiceListener {
        override fun getIndex(): Int {
            return PrefStore.getInt2("view_type_cloud_$accountType", 0)
        }

        override fun getSelection(): Int {
            // Without a saved size, the list layout uses the app's general icon size and the grid
            // uses 1.
            return PrefStore.getInt2(
                "view_icon_size_cloud_$accountType",
                if (getIndex() == 0) ViewConfig.instance.getViewIconSize() else 1
            )
        }

        override fun onChoiceConfirmed(viewChoice: Int, iconChoice: Int) {
            val name: String
            // An account type outside the three gives an empty name, so the event ends in "_".
            name = when (accountType) {
                "com.google" -> "GoogleDrive"
                "com.one.drive" -> "OneDrive"
                "com.dropbox" -> "Dropbox"
                else -> ""
            }
            // Example: viewChoice 1, iconChoice 0 on "com.dropbox" sends "Grid_Smaller_Dropbox".
            Analytics.trackEvent(
                "View",
                (if (viewChoice == 1) "Grid" else "List") + '_' + (if (iconChoice == 0) "Smaller" else "Bigger") + '_' + name
            )
            PrefStore.putInt2("view_type_cloud_$accountType", viewChoice)
            PrefStore.putInt2("view_icon_size_cloud_$accountType", iconChoice)
            // Posted after both values are stored, so onCloudReload reads the new layout.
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
            // The dialog stays open while the name is refused; errorTextView must not be null
            // here.
            if (cloudFragment.validateFileNameFor(fileName, errorTextView!!)) {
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
                // The confirm button stays off while the text is empty.
                positiveButton.isEnabled = !TextUtils.isEmpty(str)
            }
            // Any edit hides the hint, including one that clears the text.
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
    ) : suspend (CoroutineScope) -> String {
        /**
         * Returns the id from the storage, or "" when there is no storage or the call throws;
         * doMkdirOf ignores it.
         */
        operator override suspend fun invoke(receiver: CoroutineScope): String {
            var newId = ""
            try {
                newId = if (isFile) {
                    Analytics.trackEvent("CreateFileFormat", FileUtils.getFileExtension(name))
                    serviceCallbacks.getCloudSourceOf()?.upload(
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
                // The storage reports its own error; no message reaches the user from here.
                serviceCallbacks.getCloudSourceOf()?.onError(e)
            }
            return newId
        }
    }

    private class thumbnailLoadJob(
        private val file: CloudFile,
        private val cloudFragment: CloudExploreFragment
    ) :
        suspend (CoroutineScope) -> String? {
        operator override suspend fun invoke(receiver: CoroutineScope): String? {
            // Null means no storage was available, while "" marks a failed lookup.
            var result: String? = null
            try {
                result = cloudFragment.getCloudSourceOf()?.getFileLink(file)
            } catch (e: IOException) {
                e.printStackTrace()
                cloudFragment.getCloudSourceOf()?.onError(e)
                result = ""
            }
            return result
        }
    }

    private class cloudThumbnailJob(
        private val file: CloudFile,
        private val cloudFragment: CloudExploreFragment
    ) : suspend (CoroutineScope) -> Unit {
        operator override suspend fun invoke(receiver: CoroutineScope) {
            // Only the link lookup runs on IO; setting the field and notifying the adapter go back
            // to the caller's thread.
            val thumbnail = withContext(Dispatchers.IO, thumbnailLoadJob(file, cloudFragment))
            file.thumbnailUrl = thumbnail
            // Payload 105 goes to the adapter's partial bind for that row; 0 is used only when the
            // adapter or its items are null.
            cloudFragment.adapter?.notifyItemChanged(cloudFragment.adapter?.items?.indexOf(file) ?: 0, 105)
        }
    }

    /**
     * 异步加载目录文件数量
     */
    private class dirCountLoadJob(private val item: CloudFile, private val cloudFragment: CloudExploreFragment) :
        suspend (CoroutineScope) -> Unit {

        /**
         * Read by dirCountJob once this job has joined; stays 0 with no storage or after an error.
         */
        var folderSize = 0

        operator override suspend fun invoke(receiver: CoroutineScope) {
            try {
                // The value comes from getRevision for the item's id; IOException and
                // SecurityException both leave the count at 0.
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
    ) : suspend (CoroutineScope) -> Unit {
        operator override suspend fun invoke(receiver: CoroutineScope) {
            val countJob = dirCountLoadJob(item, cloudFragment)
            // The join makes sure folderSize is written before it is read on the next line.
            receiver.launch(Dispatchers.IO, block = countJob).join()
            // The count is kept in sortOrder, and payload 102 asks the adapter to rebind that part
            // of the row.
            item.sortOrder = countJob.folderSize
            cloudFragment.adapter?.notifyItemChanged(cloudFragment.adapter?.items?.indexOf(item) ?: 0, 102)
        }
    }

    private class loadDataFilterJob(
        private val cloudFragment: CloudExploreFragment,
        private val filter: List<CloudFile>?,
        private val data: ArrayList<CloudFile>
    ) :
        suspend (CoroutineScope) -> Boolean {

        operator override suspend fun invoke(receiver: CoroutineScope): Boolean {
            val others = ArrayList<CloudFile>()
            val starred = ArrayList<CloudFile>()
            val type = cloudFragment.getCurrentAccount()?.type ?: "com.google"
            val typeIndex = cloudFragment.accountTypeIndexOf(type)
            val mediaType = 104 + typeIndex
            // A rule saved for this path and account type takes precedence over the account type's
            // saved sort.
            val sortSaved = SortRuleStore.getInstance().queryRule(cloudFragment.getSortKey(), mediaType)
            val sorts = if (sortSaved == null) cloudFragment.sortRangeOf else intArrayOf(
                sortSaved.first,
                sortSaved.second
            )
            // Sort kind 2 moves starred entries whose modified time is -1 into a separate group
            // placed first.
            val onTop = sorts[0] == 2
            val deletedSpecial =
                lazy { ArrayList<CloudFile>() }
            this.filter?.forEach { e ->
                if (e.isShared && cloudFragment.isCloudSelectionAllowed()) {
                    return@forEach
                }
                e.description = cloudFragment.relativePath
                e.account = cloudFragment.getCurrentAccount()
                // Starred entries are kept for every code, while the rest are kept only when the
                // code is 0.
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
            // Sort kind 3 sorts starred entries by kind 1 with order 5 when the stored order is 4
            // and 4 otherwise: {3, 4} gives (1, 5), {3, 5} gives (1, 4).
            if (sorts[0] == 3) {
                SortHelper.sortVideoFiles(
                    1,
                    if (sorts[1] == 4) 5 else 4,
                    starred
                )
            } else {
                SortHelper.sortVideoFiles(sorts[0], sorts[1], starred)
            }
            if (onTop && deletedSpecial.value.isNotEmpty()) {
                // The first group is always sorted by kind 1 with order 4, whatever sort is saved.
                SortHelper.sortVideoFiles(
                    1,
                    4,
                    deletedSpecial.value
                )
                data.addAll(deletedSpecial.value)
            }
            // Order in data: the first group, then starred entries, then the rest.
            data.addAll(starred)
            // The rest use the saved kind and order as they stand, even for kind 3.
            SortHelper.sortVideoFiles(sorts[0], sorts[1], others)
            // Returns true only when the rest added at least one entry.
            return data.addAll(others)
        }
    }

    private class saveItemsJob(private val items: java.util.ArrayList<CloudFile>) :
        suspend (CoroutineScope) -> Unit {

        operator override suspend fun invoke(receiver: CoroutineScope) {
            for (cloudFile in this.items) {
                val model = CloudFileInfo(cloudFile)
                // Each entry is cached under the path of its wrapper, so lookups must use the same
                // wrapper path.
                FaceDBHelper.putFile(model.absolutePath2, cloudFile)
            }
        }
    }

    private class fetchShareListJob(
        private val cloudFragment: CloudExploreFragment,
        private val cloudStorage: CloudStorage,
        private val callback: (String?) -> Unit
    ) : suspend (CoroutineScope) -> List<CloudFile>? {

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
                    // A null listing returns at once, and the cache is not trimmed.
                    val list: List<CloudFile> = collection ?: return collection
                    // Keeps only the cached names under this path that appear in the new listing,
                    // so removed entries drop out.
                    FaceDBHelper.retainNames(currentAccount, this.cloudFragment.relativePath, list.map { it.name }
                        .toSet())
                }
            } catch (e: IOException) {
                e.printStackTrace()
                cloudStorage.onError(e)
                // The callback runs on the IO dispatcher here, with a message that may be null.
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
    ) : suspend (CoroutineScope) -> Unit {

        operator override suspend fun invoke(receiver: CoroutineScope) {
            // Clears every saved rule of the media type before the path's sort order and sub-sort
            // are stored.
            SortRuleStore.getInstance().deleteByMediaType(mediaType)
            SortHelper.INSTANCE.setCloudFileSort(order, pathKey)
            SortHelper.INSTANCE.setCloudFileSubSort(sortBy, pathKey)
        }
    }
}
