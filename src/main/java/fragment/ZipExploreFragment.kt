/*
 * Shows one folder level inside an archive as a list or grid, with a breadcrumb bar,
 * multi-selection, sorting and password prompts, and opens entries through players, the image
 * viewer or a download service. initViews parses the CompressedPath argument into an ArchiveEntry,
 * takes any entry tree the host FileExploreActivity already holds, builds the breadcrumb and calls
 * loadData. loadData reads on the IO dispatcher through loadFromPath, which may load the archive
 * with the current password, hands the tree back to the host, filters and sorts the children, and
 * refills the active adapter on the main thread. The password, zipArchive and the active adapter
 * are shared by loading, opening, navigation and both nested adapters, which call back into the
 * fragment. The EventBus registration made in onCreateView is undone in onDestroyView, and every
 * instance in the back stack receives events and menu calls.
 */
package fragment

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import app.util.DlgUtils
import app.util.FileUtil
import app.util.CommonUtils
import app.util.PrefStore
import app.util.AppSettings
import app.util.InputErrorHelper
import app.util.DimenUtils
import app.util.ThemeManager
import app.util.IoUtils
import app.util.UsageTracker
import app.util.FileOpener
import app.util.DateUtils
import decoration.GridItemDecoration as SpacingDecoration
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.service.DownloadService
import filemanger.manager.iostudio.manager.service.DownloadTask
import filemanger.manager.iostudio.manager.service.TransferSummary
import filemanger.manager.iostudio.manager.view.DragSelectView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import event.RefreshEvent
import event.ExitEvent
import event.FileHiddenEvent
import event.FileListRefreshEvent
import event.ViewTypeChangedEvent
import androidx.appcompat.view.ActionMode as ActionBarHandle
import app.dialog.LayoutChoiceDialog
import app.dialog.SortOptionsDialog
import app.dialog.DelayedProgressDialog
import app.dialog.EmptyStateObserver
import app.dialog.RecyclerViewHelper
import app.dialog.ZipHelper
import app.dialog2.MultiOptionDialog
import app.media2.SelectIntervalHelper
import app.media2.IntervalListener
import app.adapter.ImageListAdapter
import app.adapter.SelectableAdapter
import app.adapter.CheckBoxAdapter
import app.adapter.ItemViewHolder
import app.storage.MediaItem
import app.storage.FileItem
import app.model.FileItem as ModelFileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import app.archive.ArchiveEntry
import items.TitledItem
import items.FlaggedItem
import items.PlainItem
import listener.BackPressHandler
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import analytics2.ViewConfig
import analytics2.Analytics
import app.cache.ImageCache
import format2.ToastUtils2
import format2.CommonUtils as FormatCommonUtils
import app.db.SortRuleStore
import java.io.IOException
import java.util.LinkedList
import androidx.fragment.app.FragmentActivity
import app.dialog.SizedDialog
import app.util.SortHelper

/**
 * Serves as click listener, back-press handler and ZipHelper password listener. Each method that
 * talks to the host first checks that it is a FileExploreActivity, so under any other host those
 * calls do nothing.
 */
class ZipExploreFragment : ScopedToolbarFragment(), View.OnClickListener, BackPressHandler, ZipHelper.PasswordListener {

    /**
     * The adapter currently attached to dragSelectView. It is always listAdapter or gridAdapter,
     * and switchLayout swaps it, so code that reads items or the selection must read this field
     * again after a layout change.
     */
    private var adapter: ImageListAdapter<MediaItem>? = null
    /**
     * Entry name of the folder shown inside the archive, set once in initViews. An empty string
     * stands for the archive root, and null means initViews has not run yet, which onResume and
     * onPathItemClick test for.
     */
    private var currentPath: String? = null
    /**
     * Parsed from the CompressedPath argument in initViews. loadFromPath loads its entry tree when
     * needed, and the same tree is shared with the host activity.
     */
    private var zipArchive: ArchiveEntry? = null
    private var pathContainer: LinearLayout? = null
    private var pathScroll: HorizontalScrollView? = null
    private var dragSelectView: DragSelectView? = null
    private var listAdapter: ZipFileAdapter? = null
    private var gridAdapter: ZipGridAdapter? = null
    /**
     * 0 selects the list layout and any other value the grid. It is read from view_type_zip in
     * initViews and picks the menu icon in onPrepareOptionsMenu.
     */
    private var viewType: Int = 0
    private var viewTypeMenuItem: MenuItem? = null
    /**
     * Created on first use. switchLayout removes this same instance before adding it again, and
     * RecyclerView removes decorations by reference, so the grid spacing is never doubled.
     */
    private val spacingDecorationLazy = lazy { createSpacingDecoration() }
    private val spacingDecoration: SpacingDecoration get() = spacingDecorationLazy.value


    /**
     * Non-null while the selection action bar is up. onPathItemClick ignores breadcrumb taps while
     * it is set, and onActionModeDestroyed clears it.
     */
    private var actionMode: ActionBarHandle? = null
    private var itemDecoration: ScrollShadowListener? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var selectionHelper: EmptyStateObserver? = null
    private var operationHelper: ZipHelper? = null
    /**
     * Set by setShouldReload whenever a FileListRefreshEvent arrives.
     */
    private var reloadPending = false

    private var progressHelper: DelayedProgressDialog? = null
    /**
     * Archive password. It starts as the parsed archive's password, is replaced by whatever the
     * user confirms in the prompt, and goes into every archive path built for navigation and onto
     * every entry resolved for opening.
     */
    private var password: String? = null
    /**
     * At most one prompt exists at a time: showPasswordDialog reuses this instance while it is
     * set, and it is cleared on dismiss and after a successful load or open.
     */
    private var passwordDialog: MultiOptionDialog? = null
    /**
     * Creates the action bar mode in startActionMode; onActionModeDestroyed resets it to null.
     */
    private var selectionActionMode: SelectIntervalHelper? = null

    override fun getTitle() = getString(R.string.bz)

    /**
     * Called by ZipHelper when its password step ends. The host is told and any action mode is
     * closed, and the helper is dropped so onResume and onActivityResult stop routing work to it.
     */
    override fun onPasswordResult(str: String) {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onAccessResult()
            finishActionMode()
        }
        operationHelper?.reset()
        operationHelper = null
    }

    override fun getLayoutId() = R.layout.ct

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every fragment of this type in the back stack receives menu callbacks; only the one
        // matching the top entry acts on the item.
        if (!isTopOfBackStack()) return false
        
        when (item.itemId) {
            // Enters selection mode with nothing selected yet.
            R.id.zu -> startEmptySelection()
            R.id.a0c -> {
                // The hidden-files setting is global. The posted event makes every subscribed
                // fragment reload through onFileHiddenChange, this one included.
                item.isChecked = !item.isChecked
                AppSettings.setShowHidden(item.isChecked)
                EventBus.getDefault().post(FileHiddenEvent())
            }
            R.id.a6w -> {
                // Any popup left open is closed before the layout dialog is shown.
                LayoutChoiceDialog.dismissCurrentPopup()
                showLayoutDialog()
            }
            R.id.a0x -> showCompressDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val activity = getActivity()
        // While the host is picking files the menu is emptied and nothing else is set up.
        if (isActivityRunning()) {
            menu.clear()
            return
        }
        
        // Inflated only into an empty menu, so repeated prepare calls do not add duplicate items.
        if (menu.size() == 0 && activity != null) {
            activity.getMenuInflater()?.inflate(R.menu.j, menu)
        }
        menu.findItem(R.id.xh)?.isVisible = false
        menu.findItem(R.id.zu)?.isVisible = !isActivityRunning()
        menu.findItem(R.id.zf)?.isVisible = false

        val hiddenItem = menu.findItem(R.id.a0c)
        hiddenItem?.isVisible = true
        hiddenItem?.isChecked = AppSettings.isShowHidden()

        viewTypeMenuItem = menu.findItem(R.id.a6w)
        viewTypeMenuItem?.isVisible = true
        // The icon follows the layout in use, and switchLayout updates it through viewTypeMenuItem
        // when the layout changes later.
        viewTypeMenuItem?.setIcon(if (viewType == 0) R.drawable.mp else R.drawable.mq)
    }

    /**
     * Opens the sort dialog for this archive. A rule stored under the CompressedPath key with type
     * 9 takes priority; without one, the global pair from getSavedIconSizes is shown.
     */
    fun showCompressDialog() {
        val activity = activity ?: return
        SortOptionsDialog(activity, object : SortOptionsDialog.SortListener {
            override fun getIndex(): Int {
                val key = getArguments()?.getString("CompressedPath")
                val rule = SortRuleStore.getInstance().getRule(key, 9)
                // A stored rule's first value is the sort field and its second the order, the same
                // positions as indices 0 and 1 of getSavedIconSizes.
                return if (rule == null) getSavedIconSizes()[0] else rule.first!!
            }

            override fun getSortType(): Int {
                val key = getArguments()?.getString("CompressedPath")
                val rule = SortRuleStore.getInstance().getRule(key, 9)
                return if (rule == null) getSavedIconSizes()[1] else rule.second!!
            }

            override fun isFoldersChecked(): Boolean {
                return PrefStore.getBoolean2("apply_to_all_folder_check_zip", true)
            }

            // Dropped once the fragment is no longer alive; otherwise saving the choice and
            // reloading run in a coroutine.
            override fun onConfirmed(index: Int, sortType: Int, applyAll: Boolean) {
                if (!isAlive()) return
                launch { zipSortConfirmCoroutine(applyAll, index, sortType) }
            }
        })
    }

    /**
     * Shows the password prompt, or updates it if one is already up. item null means the prompt is
     * for the whole archive, and cancelling it finishes the activity; with an item the prompt is
     * for opening that entry. forceShow only decides whether the wrong-password error is
     * displayed.
     */
    private fun showPasswordDialog(item: MediaItem?, forceShow: Boolean) = launch {
        val activity = activity ?: return@launch
        val dialog = passwordDialog
        // A prompt that is already up is reused: it only gains the error when asked and has its
        // field cleared, so a failed attempt never stacks a second dialog.
        if (dialog != null) {
            val inputLayout = dialog.findViewById<TextInputLayout>(R.id.v6)
            if (forceShow) {
                InputErrorHelper.setErrorWithMargin(inputLayout, DlgUtils.getStringRes(R.string.j7))
            }
            inputLayout?.editText?.setText("")
            return@launch
        }
        val view = View.inflate(activity, R.layout.ec, null)
        val inputLayout = view.findViewById<TextInputLayout>(R.id.v6)
        val checkBox = view.findViewById<CheckBox>(R.id.a0f)
        
        if (forceShow) {
            InputErrorHelper.setErrorWithMargin(inputLayout, DlgUtils.getStringRes(R.string.j7))
        }
        
        checkBox.setOnCheckedChangeListener { _, checked ->
            toggleInputType(inputLayout, checked)
        }
        
        // ZipRenameCallback keeps the item, so the confirm button either reloads the archive or
        // retries that entry.
        passwordDialog = MultiOptionDialog(activity)
            .setTitleRes(R.string.pj)
            .setCustomView(view)
            .setPositiveNegativeButtons(DlgUtils.getStringRes(R.string.am), DlgUtils.getStringRes(R.string.d1))
            .setListener(ZipRenameCallback(inputLayout, item))
        val button = passwordDialog?.positiveButton
        passwordDialog?.setOnDismissListener { onPasswordDismissed(it) }
        DlgUtils.showSafely(passwordDialog)
        // Turned off right after showing, because the field starts empty; the watcher below turns
        // it on as text appears.
        button?.isEnabled = false
        
        val editText = inputLayout.editText
        if (editText != null) {
            // The confirm button stays disabled until a password is typed
            editText.addTextChangedListener(ButtonEnablingWatcher(button))
            editText.requestFocus()
            // Focus is taken immediately, but the keyboard is shown 200 ms later, after the dialog
            // has had time to appear.
            editText.postDelayed({ CommonUtils.setKeyboardVisible(editText, true) }, 200L)
        }
    }

    // 145: visible password input, 129: hidden password input
    private fun toggleInputType(inputLayout: TextInputLayout, checked: Boolean) {
        if (checked) {
            inputLayout.editText?.inputType = 145
        } else {
            inputLayout.editText?.inputType = 129
        }
        val editText = inputLayout.editText
        // Changing the input type resets the cursor, so it is moved back to the end of the current
        // text.
        val length = editText?.text?.toString()?.length ?: 0
        inputLayout.editText?.setSelection(length)
    }

    /**
     * Clearing the field makes the next showPasswordDialog call build a fresh prompt instead of
     * touching a dismissed one.
     */
    private fun onPasswordDismissed(dialogInterface: DialogInterface) {
        passwordDialog = null
    }

    /**
     * Builds the breadcrumb: a home icon, a root label, then one label per segment of the
     * archive's decoded name followed by the inner path. Each segment's tag is the path up to that
     * segment with a leading '/'. Example: name 'a.zip' and path '/x/y' give 'a.zip/x/y', labels
     * a.zip, x and y, and tags '/a.zip', '/a.zip/x' and '/a.zip/x/y'.
     */
    private fun buildPathViews(path: String): List<View> {
        val views = ArrayList<View>()
        
        val icon = ImageView(getActivity())
        icon.setScaleType(ImageView.ScaleType.CENTER)
        icon.setImageResource(R.drawable.kt)
        val typedValue = TypedValue()
        val theme = getActivity()?.getTheme()
        theme?.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        val bg = typedValue.resourceId
        // A resource id of 0 means the theme did not resolve the ripple attribute, so no
        // background is set.
        if (bg != 0) {
            icon.setBackgroundResource(bg)
        }
        icon.setOnClickListener { v -> openMainActivity(v) }
        
        val padding = DimenUtils.dp(requireContext(), 15f)
        val direction = TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.getInstance().getLocale())
        // When the locale's layout direction is 1, the padding moves to the right side instead of
        // the left.
        if (direction == 1) {
            icon.setPadding(0, 0, padding, 0)
        } else {
            icon.setPadding(padding, 0, 0, 0)
        }
        views.add(icon)
        
        val homeTitle = getString(R.string.bz)
        val homeView = createPathItemView(homeTitle, false)
        // This listener replaces the onPathItemClick listener that createPathItemView set, so the
        // root label never goes through breadcrumb navigation.
        homeView.setOnClickListener { v -> onHomeClicked(v) }
        homeView.setTag("")
        views.add(homeView)
        
        var displayPath = (zipArchive?.getOrigin()?.name ?: "").let {
            val decoded = Uri.decode(it)
            decoded + path
        }
        
        // A leading '/' is dropped so the split does not yield an empty first segment.
        if (displayPath.startsWith("/")) {
            displayPath = displayPath.substring(1)
        }
        
        if (displayPath.contains("/") || displayPath == "") {
            val parts = displayPath.split("/").toTypedArray()
            for (i in parts.indices) {
                // The loop stops at the first empty segment, so an empty display path or a
                // trailing '/' adds no label.
                if (parts[i] == "") break
                
                val builder = StringBuffer()
                builder.append("")
                builder.append("/")
                for (j in 0..i) {
                    if (j == i) {
                        builder.append(parts[j])
                    } else {
                        builder.append(parts[j])
                        builder.append("/")
                    }
                }
                val label = parts[i]
                val itemView = createPathItemView(label, false)
                itemView.setTag(builder.toString())
                views.add(itemView)
            }
        } else {
            // A display path without '/' becomes one label tagged in the same '/name' form as the
            // loop produces.
            val itemView = createPathItemView(displayPath, false)
            itemView.setTag("/$displayPath")
            views.add(itemView)
        }
        
        if (views.size > 0) {
            // The last label is the folder on screen and gets the theme's highlight colour; with
            // no segment labels, that is the root label.
            val lastView = views[views.size - 1]
            val textView = lastView.findViewById<TextView>(R.id.t2)
            textView?.setTextColor(ThemeManager.getThemeColor(R.attr.ht))
        }
        
        return views
    }

    /**
     * The home icon opens MainActivity on top of the current screen.
     */
    private fun openMainActivity(view: View) {
        val activityContext = getActivity()
        if (activityContext != null) {
            activityContext.startActivity(Intent(activityContext, MainActivity::class.java))
        }
    }

    private fun onHomeClicked(view: View) {
        val activity = getActivity()
        // If the archive was opened from the sorted list, finishing returns to it; otherwise a new
        // SortedActivity is started with type 9.
        if (isOpenFromSort()) {
            activity?.finish()
        } else {
            startActivity(Intent(activity, SortedActivity::class.java)
                .putExtra("type", 9))
        }
    }

    /**
     * Finds the ArchiveEntry for a list item by matching item.name against the entry names at
     * every level of the loaded tree, falling back to the factory. The result receives an alias
     * URL from extractToCache and the current password. It returns null only when both lookups
     * fail.
     */
    private fun resolveArchiveFile(archive: ArchiveEntry, item: MediaItem): ArchiveEntry? {
        var resolved: ArchiveEntry? = null
        
        val nodes = archive.getEntryLevels()
        if (nodes != null) {
            for (node in nodes.flatten()) {
                if (node.getEntryName() == item.name) {
                    resolved = node
                    break
                }
            }
        }
        
        if (resolved == null) {
            resolved = ArchiveEntry.factory.createArchive(archive.getOrigin(), item.name, archive.getEntryLevels())
        }
        
        if (resolved != null) {
            val uniqueId = IoUtils.md5ShortHash(resolved.getEntryName())
            // Question marks are dropped before URL encoding; for example, 'a?b.txt' becomes the
            // segment 'ab.txt'.
            val entryName = resolved.name.replace("?", "")
            val encodedName = Uri.encode(entryName)
            val cachePath = "/$uniqueId/$encodedName"
            
            val fullPath = resolved.getAbsolutePath2()
            val ext = FileUtil.getFileExtension(resolved.name)
            // The entry's size passed here is item.id, which loadFromPath fills with the entry
            // length; extractToCache returns an empty alias when the host has no cache server.
            val finalCachePath = extractToCache(cachePath, fullPath, ext ?: "", item.id)
            
            resolved.setAlias(finalCachePath)
            resolved.setPassword(password)
        }
        
        return resolved
    }

    private fun buildPathViewsOrNull(path: String?): List<View>? {
        return if (path != null) buildPathViews(path) else null
    }

    private fun showLayoutDialog() {
        val activity = activity ?: return
        // ZipViewOptions reads and stores the zip view preferences for the dialog.
        LayoutChoiceDialog(activity, ZipViewOptions(), false)
    }

    private fun toFiles(items: List<MediaItem>?): List<ModelFileItem> {
        val files = ArrayList<ModelFileItem>()
        if (items != null) {
            for (item in ArrayList(items)) {
                if (item.path.startsWith("content://")) {
                    val file = UriDocumentFile(item.path)
                        .setDirectory(item.isDirectory)
                        .setLastModified(item.lastModified)
                        .setSize(item.id)
                        .setDisplayName(item.name)
                    files.add(file)
                    continue
                }
                files.add(LocalFile(item.path))
            }
        }
        return files
    }

    /**
     * Stores the loaded entry tree on the host, so fragments opened later for subfolders pick it
     * up in initViews and loadFromPath can skip reading the archive again.
     */
    private fun pushFileListToActivity(list: LinkedList<ArrayList<ArchiveEntry>>?) {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.setArchiveEntryTree(list)
        }
    }

    /**
     * Returns null under any host that is not a FileExploreActivity, and initViews then leaves the
     * archive's tree unset.
     */
    private fun getFileListFromActivity(): LinkedList<ArrayList<ArchiveEntry>>? {
        val activity = activity
        return if (activity is FileExploreActivity) {
            activity.getArchiveEntryTree()
        } else {
            null
        }
    }

    private fun isOpenFromSort(): Boolean {
        val activity = getActivity()
        return if (activity is FileExploreActivity) {
            activity.getIntent().getBooleanExtra("openFromSort", false)
        } else {
            false
        }
    }

    /**
     * Inflates one breadcrumb label. Each label gets onPathItemClick, which callers may replace.
     * isHomeIcon hides the row's icon view; every caller in this class passes false.
     */
    private fun createPathItemView(label: String, isHomeIcon: Boolean): View {
        val itemView = LayoutInflater.from(getActivity()).inflate(R.layout.hv, null as android.view.ViewGroup?, false)
        val textView = itemView.findViewById<View>(R.id.t2) as TextView
        textView.setText(label)
        itemView.findViewById<View>(files.fileexplorer.filemanager.R.id.icon).setVisibility(if (isHomeIcon) View.GONE else View.VISIBLE)
        itemView.setOnClickListener { onPathItemClick(it) }
        return itemView
    }

    /**
     * Navigates up by popping back-stack entries. After the leading '/' is dropped from the tag,
     * everything up to the first '/' (the archive name) is cut off, leaving the inner path.
     * Example: currentPath '/x/y/z' and tag '/a.zip/x' give parentPath '/x'; the remainder 'y/z'
     * has two parts, so two entries are popped.
     */
    private fun onPathItemClick(view: View) {
        // Ignored before initViews sets a path and while an action mode is up.
        if (currentPath == null || actionMode != null) return
        
        var targetPath = view.tag.toString()
        if (targetPath.isNotEmpty()) {
            targetPath = targetPath.substring(1)
        }
        
        // Tag is "/<archive name>/<inner path>", keep only the inner path
        var parentPath = ""
        if (targetPath.contains("/")) {
            parentPath = targetPath.substring(targetPath.indexOf("/"))
        }
        
        // Tapping the label of the folder already shown does nothing.
        if (currentPath + "/" == parentPath || currentPath == parentPath) return
        
        // A target at least as long as the current path cannot be a parent of it, so the tap is
        // ignored.
        if (currentPath!!.length <= parentPath.length) return
        
        var remaining = currentPath!!.substring(parentPath.length)
        if (remaining.startsWith("/")) {
            remaining = remaining.substring(1)
        }
        
        if (remaining.contains("/")) {
            val parts = remaining.split("/")
            popBackStackTo(parts.size, parentPath)
        } else {
            // A one-segment remainder pops a single entry. Example: currentPath '/x' and root tag
            // '/a.zip' give parentPath '' and remainder 'x'.
            popBackStackTo(1, parentPath)
        }
    }

    /**
     * Used only in the grid layout.
     */
    private fun createSpacingDecoration() = SpacingDecoration(5, 5, 5, 5, 10, 10)

    // True when the selected positions are not one continuous range
    private fun hasSelectionGap(): Boolean {
        // Selected items are located by equality; any no longer in the list give -1 and are
        // filtered out after sorting. Example: positions 2, 3 and 6 have a gap between 3 and 6,
        // while 4, 5 and 6 do not.
        val adapter = adapter ?: return false
        val items = adapter.getItems() ?: return false
        val selectedIndices = adapter.getSelected()
            ?.map { items.indexOf(it) }
            ?.sorted()
            ?.filter { it >= 0 } ?: return false
            
        if (selectedIndices.size < 2) return false
        
        for (i in 1 until selectedIndices.size) {
            if (selectedIndices[i] != selectedIndices[i - 1] + 1) {
                return true
            }
        }
        return false
    }

    private fun isLandscape(): Boolean {
        return getResources().configuration.orientation == 2
    }

    /**
     * Undoes the setup from onCreateView and initViews: the EventBus subscription, the host's
     * back-press handler, the scroll listener instance, the empty-state observer and any pending
     * ZipHelper.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        
        val activity = getActivity()
        if (activity is FileExploreActivity) {
            activity.removeBackPressHandler(this)
        }
        
        dragSelectView?.removeOnScrollListener(itemDecoration!!)
        selectionHelper?.detach()
        operationHelper?.reset()
    }

    override fun onBackPressed(): Boolean {
        // Back first leaves selection mode and consumes the press. With no selection it returns
        // false so the host handles back, after the shown count is reset to zero.
        val adapter = adapter
        if (adapter != null && adapter.isSelectionMode()) {
            clearSelection()
            return true
        } else {
            updateSelectionCount(0, false)
            return false
        }
    }

    /**
     * True while the host is picking files. The menu is then emptied, and a long press in the grid
     * does nothing.
     */
    fun isActivityRunning(): Boolean {
        val activity = getActivity()
        return activity is FileExploreActivity && activity.isPickingMode()
    }

    /**
     * The saved view type picks the layout manager and adapter before the adapter is attached. The
     * archive is given the host's cached tree before currentPath and the password are read from
     * it, and the breadcrumb is built before loadData starts the first load.
     */
    override fun initViews(rootView: View) {
        dragSelectView = rootView.findViewById<DragSelectView>(R.id.xf)
        dragSelectView?.setOnDragSelectListener { start, end, selected -> onDragSelectRange(start, end, selected) }
        
        viewType = PrefStore.getInt2("view_type_zip", 0)
        val activity = getActivity() ?: return
        
        rootView.findViewById<LinearLayout>(R.id.up).visibility = View.GONE
        pathContainer = rootView.findViewById(R.id.vc)
        pathScroll = rootView.findViewById(R.id.zb)
        
        // In the grid, the column count comes from getGridSpan for the current orientation.
        val layoutManager = if (viewType == 0) {
            LinearLayoutManager(activity, 1, false)
        } else {
            GridLayoutManager(activity, getGridSpan(), 1, false)
        }
        dragSelectView?.setLayoutManager(layoutManager)
        
        // Both adapters are built up front so switchLayout can move the item list between them.
        listAdapter = ZipFileAdapter(this)
        gridAdapter = ZipGridAdapter(this)
        adapter = if (viewType == 0) {
            listAdapter
        } else {
            gridAdapter
        }
        
        if (viewType == 1) {
            dragSelectView?.addItemDecoration(spacingDecoration)
            val padding = DimenUtils.dpToPx(5f)
            dragSelectView?.setPadding(padding, 0, padding, 0)
        } else {
            dragSelectView?.setPadding(0, 0, 0, 0)
        }
        
        // Kept in a field so onDestroyView can remove this exact listener.
        itemDecoration = ScrollShadowListener(rootView.findViewById(R.id.mv))
        dragSelectView?.addOnScrollListener(itemDecoration!!)
        
        dragSelectView?.setAdapter(adapter)
        dragSelectView?.let { RecyclerViewHelper.setup(it) }
        
        swipeRefresh = rootView.findViewById<SwipeRefreshLayout>(R.id.xh)
        swipeRefresh?.setColorSchemeColors(ThemeManager.getThemeColor(R.attr.ix))
        swipeRefresh?.setProgressBackgroundColorSchemeColor(ThemeManager.getThemeColor(R.attr.gs))
        swipeRefresh?.setOnRefreshListener { reloadFromRefresh() }
        
        // switchLayout later points this observer at whichever adapter becomes active.
        selectionHelper = EmptyStateObserver(rootView.findViewById(R.id.q7), false, false, adapter)
        progressHelper = DelayedProgressDialog(activity)
        
        val args = getArguments()
        val path = args?.getString("CompressedPath")
        
        // Without a CompressedPath argument zipArchive stays null, and loadFromPath then always
        // returns an empty list.
        zipArchive = if (args != null && path != null) {
            ArchiveEntry.factory.parseArchivePath(path)
        } else {
            null
        }
        
        // A tree already loaded by another fragment on the same host is reused, so loadFromPath
        // can skip reading the archive.
        val archiveFiles = getFileListFromActivity()
        if (archiveFiles != null) {
            zipArchive?.setEntryLevels(archiveFiles)
        }
        
        currentPath = zipArchive?.getEntryName() ?: ""
        password = zipArchive?.getPassword()
        setPathBar(currentPath)
        loadData()
        
        // Unless the layout popup is currently open, the keyboard is hidden against the view-type
        // menu item's view.
        if (!LayoutChoiceDialog.isCurrentPopup()) {
            launch {
                activity?.let { LayoutChoiceDialog.hideKeyboard(it, it.findViewById(R.id.a6w)) }
            }
        }
    }

    /**
     * With an empty back stack this fragment always acts. Otherwise the top entry's fragment is
     * looked up by using the entry name as a tag, and this fragment acts only if that fragment is
     * a ZipExploreFragment with a non-null path equal to this one's.
     */
    private fun isTopOfBackStack(): Boolean {
        val activity = getActivity()!!
        val fragmentManager = activity.getSupportFragmentManager()
        val backStackCount = fragmentManager.getBackStackEntryCount()
        if (backStackCount == 0) return true
        
        val topEntry = fragmentManager.getBackStackEntryAt(backStackCount - 1)
        val topFragment = fragmentManager.findFragmentByTag(topEntry.getName())
        
        if (topFragment is ZipExploreFragment) {
            val topPath = (topFragment as? ZipExploreFragment)?.currentPath
            if (topPath != null) {
                return topPath == currentPath
            }
        }
        return false
    }

    /**
     * The read runs on IO through zipLoadDataCoroutine; afterwards, on the main thread, the active
     * adapter gets the result. An adapter without a list takes the new list, and one that already
     * has a list is cleared and refilled, keeping the instance it holds.
     */
    fun loadData(refresh: Boolean = false) = launch(Dispatchers.Main) {
        swipeRefresh?.setRefreshing(true)
        val startTime = if (refresh) System.currentTimeMillis() else null
        
        val items = zipLoadDataCoroutine()
        
        // Ends the measurement begun in onCreateView. The OPEN event posted after each load falls
        // into the else branch of onReceiveRefreshEvent, so a load never triggers another load.
        UsageTracker.end()
        EventBus.getDefault().post(RefreshEvent(RefreshEvent.EventAction.OPEN))
        
        // Keep the refresh indicator visible for a moment on manual refresh
        if (refresh && startTime != null) {
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed < 500) {
                delay(501 - elapsed)
            }
        }
        
        swipeRefresh?.setRefreshing(false)
        
        val currentItems = adapter!!.getItems()
        if (currentItems == null) {
            adapter!!.setItems(items)
        } else {
            currentItems.clear()
            currentItems.addAll(items)
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns the current folder's children, with folders before files and each group sorted. The
     * archive is read only when there is no path or no cached tree, and the password is set first.
     * Each handled error returns an empty list, and hidden entries are skipped unless the setting
     * allows them.
     */
    private suspend fun loadFromPath(path: String?): List<MediaItem> = coroutineScope {
        val result = ArrayList<MediaItem>()
        if (zipArchive == null) return@coroutineScope result
        
        val showHidden = AppSettings.isShowHidden()
        
        if (path == null || zipArchive!!.getEntryLevels() == null) {
            try {
                zipArchive?.setPassword(password)
                zipArchive!!.loadEntries()
                pushFileListToActivity(zipArchive!!.getEntryLevels())
            } catch (e: IOException) {
                // A TitledItem or PlainItem error shows the failure toast and a FlaggedItem error
                // opens the prompt; any other IOException is printed and listing continues with
                // the tree as it stands.
                if (e is TitledItem) {
                    zipLoadFailedToast()
                    return@coroutineScope result
                }
                if (e is FlaggedItem) {
                    // The password dialog for the whole archive; its error shows when the flag is set.
                    zipLoadErrorCoroutine(e)
                    return@coroutineScope result
                }
                if (e is PlainItem) {
                    zipLoadFailedToast()
                    return@coroutineScope result
                }
                e.printStackTrace()
            }
        }
        
        // Reached after a load without a handled error, or when the tree was already cached; the
        // progress dialog and any password prompt are closed.
        progressHelper?.dismiss()
        passwordDialog?.dismiss()
        passwordDialog = null
        
        val fileList = zipArchive!!.listChildren()
        if (fileList != null) {
            val files = ArrayList<MediaItem>()
            val folders = ArrayList<MediaItem>()
            
            for (file in fileList) {
                val name = com.blankj.utilcode.util.FileUtils.getFileName(file.getEntryName())
                // A name starting with '.' counts as hidden and is skipped unless showing hidden
                // files is turned on.
                if (!showHidden && name.startsWith(".")) continue
                
                // MediaItem keeps the entry name under getName, the shown name under getPath and
                // the length under getId.
                if (file.isDirectory() == true) {
                    val item = MediaItem(file.getSize() ?: 0L, file.getModifiedTime() ?: 0L, file.getEntryName(), name, true, file.getChildCount() ?: 0)
                    folders.add(item)
                    continue
                }
                val item = MediaItem(file.getSize() ?: 0L, file.getModifiedTime() ?: 0L, file.getEntryName(), name, false)
                files.add(item)
            }
            
            val key = getArguments()?.getString("CompressedPath")
            // A rule saved for this archive overrides the global zip sort.
            val rule = SortRuleStore.getInstance().queryRule(key, 9)
            
            val sortRule = if (rule == null) getSavedIconSizes() else intArrayOf(rule.first, rule.second)
            // The folders are sorted and appended to result first, then the files, so result ends
            // up with folders first.
            zipSortedFileCollector(sortRule, folders, result, files)
        }
        
        result
    }

    /**
     * Applies a drag across positions start to end inclusive: each item is added to the selection
     * if missing, or removed, and then only that range is redrawn. Example: start 3 and end 7
     * redraw five rows.
     */
    private fun onDragSelectRange(start: Int, end: Int, selected: Boolean) {
        adapter?.getItems()?.forEachIndexed { index, item ->
            if (index in start..end) {
                if (selected) {
                    if (!adapter!!.getSelected().contains(item)) {
                        adapter!!.getSelected().add(item)
                    }
                } else {
                    adapter!!.getSelected().remove(item)
                }
            }
        }
        adapter?.notifyItemRangeChanged(start, end - start + 1, 101)
        updateSelectionCount(adapter!!.getSelected().size)
    }

    /**
     * Called by the pull-to-refresh gesture.
     */
    private fun reloadFromRefresh() {
        loadData(false)
    }

    /**
     * Opens a file entry. Nested archives are refused with a toast. When the password verifies,
     * audio and video open in a player with every same-type sibling as the playlist, images open
     * in the viewer with their siblings, and anything else goes to DownloadService. When
     * verification fails the prompt is shown, and isFromObserver false (a retry from the prompt)
     * adds the wrong-password error.
     */
    private fun openFile(item: MediaItem, isFromObserver: Boolean = true) {
        launch {
            val archive = zipArchive ?: return@launch
            val archiveFile = resolveArchiveFile(archive, item) ?: return@launch
            
            if (archiveFile.isNested()) {
                ToastUtils2.show(R.string.h2)
                return@launch
            }
            
            progressHelper?.show()
            
            // An encrypted archive without a password always asks for one
            if (!(archiveFile.isResolved() && password.isNullOrEmpty())) {
                // zipOpenFileCoroutine runs the check on IO and returns true when verifyPassword
                // rejects the current password.
                val needsPassword = zipOpenFileCoroutine(archiveFile)
                
                if (!needsPassword) {
                    passwordDialog?.dismiss()
                    passwordDialog = null
                    zipHideKeyboardCoroutine(activity)
                    progressHelper?.dismiss()
                    
                    val items = adapter?.getItems() ?: return@launch
                    
                    if (FileUtil.isAudio(item.name)) {
                        val audioItems = ArrayList<FileItem>()
                        for (i in items) {
                            if (FileUtil.isAudio(i.name)) {
                                val resolved = resolveArchiveFile(archive, i)
                                audioItems.add(FileItem(resolved))
                            }
                        }
                        
                        // The start index stays 0 if no name matches, so the first track plays.
                        var currentIndex = 0
                        for (i in audioItems.indices) {
                            if (audioItems[i].name == archiveFile.name) {
                                currentIndex = i
                                break
                            }
                        }
                        
                        // The cache is cleared and then filled with the audio list; the image
                        // branch adds its list without clearing.
                        ImageCache.clear()
                        ImageCache.put(audioItems)
                        FileOpener.openMediaWithPlaylist(audioItems, audioItems[currentIndex], getActivity())
                        
                    } else if (FileUtil.isImage(item.name)) {
                        val imageItems = ArrayList<ModelFileItem>()
                        for (i in items) {
                            if (FileUtil.isImage(i.name)) {
                                val resolved = resolveArchiveFile(archive, i)
                                if (resolved != null) {
                                    imageItems.add(resolved)
                                }
                            }
                        }
                        
                        var imageIndex = 0
                        for (i in imageItems.indices) {
                            // Images are matched by absolute path rather than by name, and the
                            // start index follows the order of the folder list.
                            if (imageItems[i].getAbsolutePath2() == archiveFile.getAbsolutePath2()) {
                                imageIndex = i
                                break
                            }
                        }
                        ImageCache.put(imageItems.map { FileItem(it) })
                        FileOpener.openImage(imageItems[imageIndex], getActivity(), imageIndex)
                        
                    } else if (FileUtil.isVideo(item.name)) {
                        val videoItems = ArrayList<FileItem>()
                        for (i in items) {
                            if (FileUtil.isVideo(i.name)) {
                                val resolved = resolveArchiveFile(archive, i)
                                videoItems.add(FileItem(resolved))
                            }
                        }
                        
                        var currentVideo: FileItem? = null
                        for (v in videoItems) {
                            if (v.name == archiveFile.name) {
                                currentVideo = v
                                break
                            }
                        }
                        
                        // A video opens only when an entry with the same name is found.
                        currentVideo?.let { FileOpener.openMediaWithPlaylist(videoItems, it, getActivity()) }
                        
                    } else {
                        // The destination folder is a short hash of the shown name and
                        // modification time, so the same entry with the same time always maps to
                        // the same place; 'doc.pdf' goes to '<hash>/doc.pdf'.
                        val hashDir = IoUtils.md5ShortHash(item.path + "-" + item.lastModified)
                        val destPath = "$hashDir/${item.path}"
                        val transfer = TransferSummary.TransferItem(
                            archiveFile.getAbsolutePath2(), item.id, destPath
                        )
                        val fileList = arrayListOf(transfer)
                        
                        val intent = Intent(getActivity(), DownloadService::class.java)
                        intent.action = "com.filemamager.action_download_start"
                        intent.putExtra("code", DownloadService.OperationType.FILE_OPEN.ordinal)
                        intent.putParcelableArrayListExtra("fileList", fileList)
                        getActivity()?.startService(intent)
                    }
                    return@launch
                }
            }
            
            // Reached when the check fails or when no password is held for a resolved entry; the
            // progress dialog is closed before the prompt appears.
            progressHelper?.dismiss()
            showPasswordDialog(item, !isFromObserver)
        }
    }

    /**
     * Pops count entries with one popBackStack call each. If count exceeds the back-stack size,
     * nothing is popped and the host opens path directly instead.
     */
    private fun popBackStackTo(count: Int, path: String) {
        val activity = activity ?: return
        val fragmentManager = activity.getSupportFragmentManager()
        
        if (count > fragmentManager.getBackStackEntryCount()) {
            openPath(path)
            return
        }
        
        for (i in 0 until count) {
            fragmentManager.popBackStack()
        }
    }

    /**
     * Matches the layout manager, padding, adapter and menu icon to the view type, which defaults
     * to the saved preference. The spacing decoration is removed every time and added back only
     * for the grid. The current item list moves to the new adapter, and both the observer and the
     * RecyclerView are pointed at it.
     */
    private fun switchLayout(type: Int = PrefStore.getInt2("view_type_zip", 0)) {
        dragSelectView?.removeItemDecoration(spacingDecoration)
        
        if (type != 0) {
            viewTypeMenuItem?.setIcon(R.drawable.mq)
            val layoutManager = GridLayoutManager(getActivity(), getGridSpan(), 1, false)
            dragSelectView?.layoutManager = layoutManager
            dragSelectView?.addItemDecoration(spacingDecoration)
            
            val padding = DimenUtils.dpToPx(5f)
            dragSelectView?.setPadding(padding, 0, padding, 0)
            
            val items = adapter!!.getItems()
            adapter = gridAdapter
            gridAdapter?.setItems(items)
            selectionHelper?.setAdapter(adapter)
            dragSelectView?.setAdapter(adapter)
            
        } else {
            viewTypeMenuItem?.setIcon(R.drawable.mp)
            val layoutManager = LinearLayoutManager(getActivity(), 1, false)
            dragSelectView?.layoutManager = layoutManager
            dragSelectView?.setPadding(0, 0, 0, 0)
            
            val items = adapter!!.getItems()
            adapter = listAdapter
            listAdapter?.setItems(items)
            selectionHelper?.setAdapter(adapter)
            dragSelectView?.setAdapter(adapter)
        }
    }

    fun startEmptySelection() {
        startSelection(null)
    }

    /**
     * Column count: 4 in portrait or 7 in landscape when the icon size is 0, otherwise 3 or 6. The
     * default icon size comes from ViewConfig only while the saved view type is list; otherwise it
     * is 1.
     */
    private fun getGridSpan(isLandscape: Boolean = isLandscape()): Int {
        val viewType = PrefStore.getInt2("view_type_zip", 0)
        val iconSize = PrefStore.getInt2("view_icon_size_zip", 
            if (viewType == 0) ViewConfig.instance.viewIconSize else 1)
        
        return if (isLandscape) {
            if (iconSize == 0) 7 else 6
        } else {
            if (iconSize == 0) 4 else 3
        }
    }

    /**
     * Registers the entry with the host's cache server under the decoded path and returns the
     * server's URL for the still-encoded path. Without that server the alias is an empty string.
     */
    private fun extractToCache(filePath: String, fullPath: String, ext: String, size: Long): String {
        val activity = activity
        if (activity is FileExploreActivity) {
            val server = activity.getCacheServer()
            if (server != null) {
                val decodedPath = Uri.decode(filePath)
                server.registerFile(decodedPath, fullPath, ext, size)
                return server.getUrl(filePath)
            }
        }
        return ""
    }

    /**
     * Rebuilds the breadcrumb from scratch; a null path leaves the bar empty. The scroll is posted
     * so it runs after the new labels are laid out.
     */
    private fun setPathBar(path: String?) {
        pathContainer!!.removeAllViews()
        
        val views = buildPathViewsOrNull(path) ?: return
        for (view in views) {
            val params = LinearLayout.LayoutParams(-2, -1)
            pathContainer!!.addView(view, params)
        }
        
        pathScroll!!.post(object : Runnable {
            override fun run() {
                // The runnable unregisters itself before scrolling, so it runs only once per post.
                pathScroll!!.removeCallbacks(this)
                pathScroll!!.fullScroll(66)
            }
        })
    }

    /**
     * Resets the action bar title to this fragment's title, for example after an action mode has
     * changed it.
     */
    private fun updateActionBarTitle() {
        val activity = getActivity()
        if (activity is AppCompatActivity) {
            activity.getSupportActionBar()!!.setTitle(getTitle())
        }
    }

    /**
     * Returns the global zip sort as [field, order] from SortHelper. A stored -1 means unset and
     * becomes 1 for the field and 4 for the order.
     */
    private fun getSavedIconSizes(): IntArray {
        val viewSizeSort = SortHelper.getZipSort()
        val sortType = if (viewSizeSort == -1) 1 else viewSizeSort
        
        val iconSize = SortHelper.getZipSubSort()
        val finalIconSize = if (iconSize == -1) 4 else iconSize
        
        return intArrayOf(sortType, finalIconSize)
    }

    /**
     * Only a grid changes; in the list layout the call returns without redrawing.
     */
    private fun updateGridSpan(isLandscape: Boolean) {
        val layoutManager = dragSelectView!!.layoutManager
        val gridLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null
        if (gridLayoutManager == null) return

        gridLayoutManager.spanCount = getGridSpan(isLandscape)
        adapter?.notifyDataSetChanged()
    }

    // Fills every gap between the first and the last selected item
    private fun selectInterval() {
        val adapter = adapter ?: return
        val items = adapter.getItems() ?: return
        val selected = adapter.getSelected() ?: return
        
        // Example: with 2 and 5 selected, 3 and 4 are added. Afterwards every row is redrawn and
        // the count is updated.
        val selectedIndices = selected
            .map { items.indexOf(it) }
            .sorted()
        
        if (selectedIndices.isEmpty()) return
        
        val minIndex = selectedIndices.first()
        val maxIndex = selectedIndices.last()
        
        items.forEachIndexed { index, item ->
            if (index >= minIndex && index <= maxIndex && index !in selectedIndices) {
                selected.add(item)
            }
        }
        
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionCount(selected.size, false)
    }

    /**
     * Bound to the action mode's cancel button. If the selection count equals the item count, the
     * selection is cleared; otherwise it is replaced by all items with duplicates removed. Only
     * the counts are compared.
     */
    fun toggleSelectAllAction() {
        val adapter = adapter ?: return
        val selectedItems = adapter.getSelected() ?: return
        val allItems = adapter.getItems() ?: return
        
        if (selectedItems.size == allItems.size) {
            selectedItems.clear()
        } else {
            selectedItems.clear()
            selectedItems.addAll(allItems.distinct())
        }
        
        adapter.notifyItemRangeChanged(0, adapter.itemCount, 101)
        updateSelectionCount(selectedItems.size, false)
    }

    /**
     * Sends the count to the action mode title and to the host. A null enable lets
     * SelectIntervalHelper decide which items are enabled; a value forces that state.
     */
    fun updateSelectionCount(count: Int, enable: Boolean? = null) {
        actionMode?.setTitle(getString(R.string.n, count))
        
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.setSelectedCount(count)
        }
        
        if (enable == null) {
            selectionActionMode?.setItemsEnabled()
        } else {
            selectionActionMode?.setItemsEnabled(enable)
        }
    }

    /**
     * Gives the host the current selection as model files, built by toFiles.
     */
    fun notifySelectionChanged() {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.setSelectedFiles(toFiles(adapter?.getSelected()))
        }
    }

    fun isSelectionPickMode(): Boolean = isActivityRunning()

    /**
     * Asks the host to open the folder; the adapters pass an archive path that already carries the
     * password.
     */
    fun openFileEntry(path: String?) {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.openArchiveFolder(path)
        }
    }

    override fun onClick(view: View) {
        // R.id.up opens SortedActivity with type 16 and logs an analytics event.
        if (view.id == R.id.up) {
            Analytics.trackEvent("StorageFileManage", "Analyze")
            startActivity(Intent(view.context, SortedActivity::class.java)
                .putExtra("type", 16))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the column count reacts to rotation; the list layout is left as it is.
        updateGridSpan(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    @Subscribe
    fun onExitAction(event: ExitEvent) {
        // Ends any action mode when an ExitEvent arrives.
        finishActionMode()
    }

    @Subscribe
    fun onFileHiddenChange(event: FileHiddenEvent) {
        // Posted on the main thread from onOptionsItemSelected; loadData switches to the main
        // dispatcher itself.
        loadData(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveRefreshEvent(event: RefreshEvent) {
        // Operations that change the contents end the selection and reload. REFRESH reloads only
        // the fragment showing the event's path. COMPRESS only ends the selection. OPEN and every
        // other action are ignored.
        when (event.action) {
            RefreshEvent.EventAction.COPY, RefreshEvent.EventAction.MOVE, RefreshEvent.EventAction.DELETE, RefreshEvent.EventAction.BATCH_RENAME -> {
                updateActionBarTitle()
                finishActionMode()
                loadData()
            }
            RefreshEvent.EventAction.REFRESH -> {
                updateActionBarTitle()
                val path = event.path
                if (path != null && path == currentPath) {
                    loadData()
                }
            }
            RefreshEvent.EventAction.COMPRESS -> {
                finishActionMode()
            }
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onViewTypeChanged(event: ViewTypeChangedEvent) {
        // Posted by ZipViewOptions after it saves the preferences, so the default parameter of
        // switchLayout already holds the new type.
        switchLayout()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A ZipHelper with a showing dialog takes the result, and nothing else runs.
        if (operationHelper != null && operationHelper!!.dialogShowing) {
            operationHelper!!.onActivityResult(requestCode, resultCode, data)
            return
        }
        
        // For request 201, a -1 result with data is handed to the host's caller and the host
        // finishes; a 0 result just finishes it.
        if (requestCode == 201) {
            val activity = activity ?: return
            when (resultCode) {
                -1 -> if (data != null) {
                    activity.setResult(-1, data)
                    activity.finish()
                }
                0 -> activity.finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackScreen("ZipViewer")
        // Nothing more happens before initViews has set a path.
        if (currentPath == null) return
        
        val helper = operationHelper
        // Shows the password dialog again when a password is pending and the dialog is not up.
        if (helper != null && helper.canSubmit() && !helper.isDialogShowing) {
            helper.showPasswordDialog()
        }
    }

    /**
     * Starts the selection action bar through SelectIntervalHelper. Pull-to-refresh is off while
     * the bar is up. The interval option is offered only when the selection has a gap, and the
     * bar's cancel toggles select-all. Destroying the mode clears the selection and both fields,
     * so later finishActionMode calls do nothing.
     */
    fun startActionMode() {
        val activity = activity
        if (activity is AppCompatActivity) {
            selectionActionMode = SelectIntervalHelper(activity, object : IntervalListener {
                override fun onCancelClicked() {
                    toggleSelectAllAction()
                }

                override fun onIntervalSelected() {
                    selectInterval()
                }

                override fun onActionModeCreated() {
                    swipeRefresh?.setEnabled(false)
                }

                override fun onActionModeDestroyed() {
                    clearSelection()
                    actionMode = null
                    selectionActionMode = null
                    swipeRefresh?.setEnabled(true)
                }

                override fun isIntervalSelectable(): Boolean {
                    return hasSelectionGap()
                }
            })
            actionMode = selectionActionMode!!.startSelectMode()
        }
    }

    /**
     * Enters selection mode, optionally with a first item, then redraws every row, tells the host
     * and opens the action mode. The count is set last because startActionMode must create
     * actionMode before its title can show the number.
     */
    fun startSelection(item: MediaItem?) {
        adapter?.setSelectionMode(true)
        if (item != null) {
            adapter?.getSelected()?.add(item)
        }
        adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, 101) }
        
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onSelectionStarted()
        }
        startActionMode()
        
        val selected = adapter?.getSelected()
        updateSelectionCount(selected!!.size, false)
    }

    fun openPath(path: String) {
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.openArchivePath(path)
        }
    }

    fun selectPosition(position: Int) {
        // Starts a drag selection from the long-pressed position; onDragSelectRange then receives
        // the ranges.
        dragSelectView!!.startDragSelect(true, position)
    }

    fun finishActionMode() {
        // Finishing also triggers onActionModeDestroyed, which clears the selection.
        actionMode?.finish()
        actionMode = null
    }

    fun clearSelection() {
        // Changes only the active adapter, then tells the host that selection has ended.
        adapter?.setSelectionMode(false)
        adapter?.getSelected()?.clear()
        adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount, 101)
        
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.onSelectionEnded()
        }
    }

    fun getCurrentPath(): String? {
        return currentPath
    }

    fun getSelectedPaths(): List<String>? {
        // Builds one archive path per selected item from the origin, the entry name and the
        // password; returns null when no archive or selection is available.
        val archive = zipArchive ?: return null
        val selected = adapter?.getSelected() ?: return null
        
        return selected.map { item ->
            ArchiveEntry.factory.buildArchivePath(archive.getOrigin(), item.name, password)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Begins the measurement that loadData ends. The subscription and back-press handler
        // registered here are removed in onDestroyView.
        UsageTracker.begin()
        EventBus.getDefault().register(this)
        
        val activity = activity
        if (activity is FileExploreActivity) {
            activity.addBackPressHandler(this)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @Subscribe
    fun setShouldReload(event: FileListRefreshEvent) {
        // Any FileListRefreshEvent, including the one this fragment posts after sorting, sets the
        // flag.
        reloadPending = true
    }

    /**
     * Connects LayoutChoiceDialog to the zip view preferences. Confirming stores the view type and
     * icon size, logs an event and posts ViewTypeChangedEvent, which every subscribed fragment
     * answers with switchLayout. Example: grid with icon size 0 logs 'Grid_Smaller_Archives'.
     */
    class ZipViewOptions : LayoutChoiceDialog.ChoiceListener {

        override fun getIndex(): Int =
            PrefStore.getInt2("view_type_zip", 0)

        override fun getSelection(): Int =
            PrefStore.getInt2("view_icon_size_zip", if (getIndex() == 0) ViewConfig.instance.viewIconSize else 1)

        override fun onChoiceConfirmed(viewType: Int, iconSize: Int) {
            val mode = if (viewType == 1) "Grid" else "List"
            val size = if (iconSize == 0) "Smaller" else "Bigger"
            Analytics.trackEvent("View", "${mode}_${size}_Archives")
            PrefStore.putInt2("view_type_zip", viewType)
            PrefStore.putInt2("view_icon_size_zip", iconSize)
            EventBus.getDefault().post(ViewTypeChangedEvent())
        }
    }

    /**
     * Handles the prompt's buttons. Confirm stores the typed text as the fragment password before
     * retrying. For the whole archive (entry null), cancel finishes the activity and confirm
     * schedules progress and reloads. For an entry, confirm reopens it with isFromObserver false,
     * so another failure shows the error.
     */
    private inner class ZipRenameCallback(private val layout: TextInputLayout, private val entry: MediaItem?) : MultiOptionDialog.ActionListener() {

        override fun onNegativeClick(dialog: SizedDialog) {
            super.onNegativeClick(dialog)
            if (entry == null) {
                activity?.finish()
            }
        }

        override fun onPositiveClick(dialog: SizedDialog) {
            val text = layout.editText?.text?.toString()
            password = text

            if (entry == null) {
                progressHelper?.scheduleShow()
                loadData()
            } else {
                openFile(entry, false)
            }
        }
    }

    class ButtonEnablingWatcher(private val view: TextView?) : TextWatcher {

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(text: Editable?) {
            // A null or empty text disables the button; any character enables it.
            view?.isEnabled = !(text?.toString().isNullOrEmpty())
        }
    }


    private suspend fun zipLoadDataCoroutine(): List<MediaItem> = withContext(Dispatchers.IO) {
        // getCurrentPath is read when the coroutine runs, so it uses the path at that moment.
        val path = getCurrentPath()
        loadFromPath(path)
    }

    private suspend fun zipLoadFailedToast() = withContext(Dispatchers.Main) {
        ToastUtils2.show(R.string.hs)
    }

    private suspend fun zipLoadErrorCoroutine(e: IOException) = withContext(Dispatchers.Main) {
        // Lets the progress dialog close before the prompt appears.
        progressHelper?.hideWhenReady()
        val archiveEntry = e as FlaggedItem
        // isFlagged decides whether the prompt shows the wrong-password error.
        showPasswordDialog(null, archiveEntry.isFlagged())
    }

    private suspend fun zipLoadEmptyToast() = withContext(Dispatchers.Main) {
        ToastUtils2.show(R.string.eh)
    }

    /**
     * Called as (sortRule, folders, result, files): the second list is sorted and appended to the
     * third, then the fourth is sorted and appended. When the field is 3, folders are sorted with
     * field 1 instead and the order is swapped between 4 and 5. Example: [3, 4] sorts folders with
     * (1, 5) and files with (3, 4).
     */
    private suspend fun zipSortedFileCollector(
        sortPrefs: IntArray,
        sortedDocs: ArrayList<MediaItem>,
        images: ArrayList<MediaItem>,
        videos: ArrayList<MediaItem>
    ) = withContext(Dispatchers.Default) {
        when (sortPrefs[0]) {
            3 -> SortHelper.sortDocFiles(1, if (sortPrefs[1] == 4) 5 else 4, sortedDocs)
            else -> SortHelper.sortDocFiles(sortPrefs[0], sortPrefs[1], sortedDocs)
        }
        images.addAll(sortedDocs)

        SortHelper.sortDocFiles(sortPrefs[0], sortPrefs[1], videos)
        images.addAll(videos)
    }

    private suspend fun zipHideKeyboardCoroutine(activity: FragmentActivity?) {
        // Waits 500 ms, then hides the keyboard if the view-type menu item's view exists.
        delay(500)
        val view = activity?.findViewById<View>(R.id.a6w)
        view?.let {
            LayoutChoiceDialog.hideKeyboard(activity, it)
        }
    }

    private suspend fun zipOpenFileCoroutine(entry: ArchiveEntry): Boolean = withContext(Dispatchers.IO) {
        // True means a prompt is needed, because the current password did not verify.
        !entry.verifyPassword(password)
    }

    /**
     * Apply-to-all deletes every stored rule of type 9 and sets the global zip sort; otherwise
     * only this archive's rule is saved. The choice of checkbox is remembered, the list reloads,
     * and FileListRefreshEvent is posted for other fragments.
     */
    private suspend fun zipSortConfirmCoroutine(applyToAllFolders: Boolean, sortField: Int, sortOrder: Int) = withContext(Dispatchers.Main) {
        PrefStore.putBoolean2("apply_to_all_folder_check_zip", applyToAllFolders)

        if (applyToAllFolders) {
            withContext(Dispatchers.IO) {
                SortRuleStore.getInstance().deleteByMediaType(9)
                SortHelper.setZipSort(sortField)
                SortHelper.setZipSubSort(sortOrder)
            }
        } else {
            val path = arguments?.getString("CompressedPath")
            withContext(Dispatchers.IO) {
                SortRuleStore.getInstance().saveRule(path, 9, sortField, sortOrder)
            }
        }

        loadData()
        EventBus.getDefault().post(FileListRefreshEvent())
    }

    /**
     * List-layout adapter. An item counts as selected if it is equal to a selected item or has the
     * same shown name in path, so a reloaded item with the same name stays checked.
     */
    class ZipFileAdapter(private val fragment: ZipExploreFragment) : CheckBoxAdapter<MediaItem>() {

        private fun removeSelected(item: MediaItem) {
            // Removes only the first selected item with the same path, matching the name-based
            // rule in isChecked.
            val selectedList = selected
            for (i in selectedList.indices) {
                if (TextUtils.equals(selectedList[i].path, item.path)) {
                    selectedList.removeAt(i)
                    break
                }
            }
        }
        
        override fun getLayoutStyle(): Int {
            // Defaults to ViewConfig's icon size when none has been saved for archives.
            return PrefStore.getInt2("view_icon_size_zip", ViewConfig.instance.viewIconSize)
        }

        override fun isChecked(item: MediaItem?): Boolean {
            if (item == null) return false
            val selectedItems = selected
            if (selectedItems.contains(item)) return true
            
            for (i in selectedItems) {
                if (TextUtils.equals(i.path, item.path)) return true
            }
            return false
        }

        override fun getTitle(item: MediaItem?): String? {
            return item?.path
        }

        override fun bindDetails(holder: ItemViewHolder, item: MediaItem, position: Int) {
            // Folders show their child count, using R.string.h above 1 and R.string.f for 0 or 1.
            // Files show the size stored in id.
            holder.findTextView(R.id.m2).text = if (item.isDirectory) {
                var stringRes = R.string.f
                if (item.childCount > 1) {
                    stringRes = R.string.h
                }
                fragment.getString(stringRes, item.childCount)
            } else {
                FormatCommonUtils.formatFileSize(item.id)
            }
            
            // A lastModified of -1 leaves the date blank.
            holder.findTextView(R.id.j7).text = if (item.lastModified == -1L) {
                ""
            } else {
                DateUtils.formatTimestamp(item.lastModified)
            }
        }

        override fun loadThumbnail(icon: ImageView?, item: MediaItem?) {
            if (item == null || icon == null) return
            
            // Entries whose name has a hidden path segment are drawn at half opacity.
            if (CommonUtils.hasHiddenPathSegment(item.name)) {
                icon.alpha = 0.5f
            } else {
                icon.alpha = 1.0f
            }
            
            if (item.isDirectory) {
                icon.setImageDrawable(ThemeManager.getFolderIcon())
            } else {
                icon.setImageResource(FileUtil.getFileIconRes(item.name))
            }
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val item = buttonView.tag as MediaItem
            // Checking a box outside selection mode enters selection mode first, then the item is
            // added.
            if (isChecked && !isSelectionMode()) {
                fragment.startSelection(null)
            }
            
            if (isChecked) {
                selected?.add(item)
            } else {
                removeSelected(item)
            }
            // After each change the host and the action bar count are updated too.
            notifyItemChanged(getItems().indexOf(item), 101)
            fragment.notifySelectionChanged()
            fragment.updateSelectionCount(selected?.size ?: 0)
        }

        override fun onClick(view: View?) {
            if (view == null) return
            // The tag is either the row's MediaItem or a CheckBox; a CheckBox is toggled directly.
            val item = view.tag ?: return
            
            if (item is MediaItem) {
                if (isSelectionMode()) {
                    val checkbox = view.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                    (checkbox as CheckBox).toggle()
                } else {
                    // Outside selection mode, folders open through the host using an archive path
                    // that carries the password; files go to openFile.
                    if (item.isDirectory) {
                        if (!fragment.isAdded) return
                        val archive = fragment.zipArchive ?: return
                        val path = ArchiveEntry.factory.buildArchivePath(archive.getOrigin(), item.name, fragment.password)
                        fragment.openFileEntry(path)
                    } else {
                        fragment.openFile(item)
                    }
                }
            } else if (item is CheckBox) {
                item.toggle()
            }
        }

        /**
         * Starts selection with the pressed item, or toggles its box when already selecting. If
         * the view carries an Int under R.id.j7, a drag selection starts from that position.
         * Always consumes the press.
         */
        override fun onLongClick(view: View): Boolean {
            if (!isSelectionMode()) {
                val item = view.tag as MediaItem
                fragment.startSelection(item)
            } else {
                val tag = view.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (tag is CheckBox) {
                    tag.toggle()
                }
            }
            
            if (view.getTag(R.id.j7) is Int) {
                fragment.selectPosition(Integer.parseInt(view.getTag(R.id.j7).toString()))
            }
            return true
        }
    }

    /**
     * Grid-layout adapter with the same selection matching as the list. Here checking a box does
     * not enter selection mode, and a long press does nothing while the host is picking.
     */
    class ZipGridAdapter(private val fragment: ZipExploreFragment) : SelectableAdapter<MediaItem>() {

        private fun removeSelected(item: MediaItem) {
            val selectedList = selected
            for (i in selectedList.indices) {
                if (TextUtils.equals(selectedList[i].path, item.path)) {
                    selectedList.removeAt(i)
                    break
                }
            }
        }
        
        override fun isChecked(item: MediaItem?): Boolean {
            if (item == null) return false
            val selectedItems = selected
            if (selectedItems.contains(item)) return true
            
            for (i in selectedItems) {
                if (TextUtils.equals(i.path, item.path)) return true
            }
            return false
        }

        override fun getTitle(item: MediaItem?): String? {
            return item?.path
        }

        override fun loadThumbnail(icon: ImageView?, item: MediaItem?) {
            if (item == null || icon == null) return
            
            if (CommonUtils.hasHiddenPathSegment(item.name)) {
                icon.alpha = 0.5f
            } else {
                icon.alpha = 1.0f
            }
            
            if (item.isDirectory) {
                icon.setImageDrawable(ThemeManager.getFolderIcon())
            } else {
                icon.setImageResource(FileUtil.getFileIconRes(item.name))
            }
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val item = buttonView.tag as MediaItem
            if (isChecked) {
                selected?.add(item)
            } else {
                removeSelected(item)
            }
            // After each change the host and the action bar count are updated too.
            notifyItemChanged(getItems().indexOf(item), 101)
            fragment.notifySelectionChanged()
            fragment.updateSelectionCount(selected?.size ?: 0)
        }

        override fun onClick(view: View) {
            val item = view.tag
            if (item is MediaItem) {
                if (isSelectionMode()) {
                    // SelectableAdapter stores the row's checkbox under R.id.checkbox.
                    val tag = view.getTag(R.id.checkbox)
                    if (tag is CheckBox) {
                        tag.toggle()
                    }
                    return
                }
                // Folders open through the host using an archive path that carries the password;
                // files go to openFile.
                if (item.isDirectory) {
                    if (!fragment.isAdded) return
                    val archive = fragment.zipArchive ?: return
                    val path = ArchiveEntry.factory.buildArchivePath(archive.getOrigin(), item.name, fragment.password)
                    fragment.openFileEntry(path)
                } else {
                    fragment.openFile(item)
                }
            }
        }

        override fun onLongClick(view: View): Boolean {
            if (fragment.isActivityRunning()) return true
            
            val item = view.tag
            if (item is MediaItem) {
                if (!isSelectionMode()) {
                    fragment.startSelection(item)
                } else {
                    val tag = view.getTag(R.id.checkbox)
                    if (tag is CheckBox) {
                        tag.toggle()
                    }
                }
            }
            
            // In the grid, the position for a drag selection is read from the Int tag under
            // R.id.t2.
            if (view.getTag(R.id.t2) is Int) {
                fragment.selectPosition(Integer.parseInt(view.getTag(R.id.t2).toString()))
            }
            return true
        }
    }
}
