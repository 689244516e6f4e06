/*
 * Runs the bottom action bar and its overflow popup for file selections in several host
 * activities. It enables copy, move, delete, more and rename from the selection count, and sends
 * each tap to a dialog, a background service or a path chooser. Selections are read from the host
 * through FileListHost, and results go out through EventBus events, TaskQueue and service intents.
 * An operation that needs a storage grant first stores an integer code in pendingAction, plus its
 * data in pendingItems, batchOrigin or pendingResult, then calls PermissionUI.requestPermission;
 * onPermissionGranted resumes by that code. onCreateView must run before onViewCreated, because it
 * inflates binding and registers with the host and EventBus, and onDestroyView undoes both.
 */
package fragment

import android.accounts.Account
import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.Formatter
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.dialog2.MultiOptionDialog
import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.VoteManager
import app.filecache.CacheCleaner
import format2.ToastUtils2
import app.binding.ExpandableItemBinding
import app.db.FavoriteDb
import app.db.HideDb
import app.db.PinToTopStore
import app.dialog.SizedDialog as BaseDialog
import app.dialog.DelayedProgressDialog
import app.dialog.PermissionUI
import event.BatchFailEvent
import event.ExitEvent
import event.ExtraPermissionEvent
import event.RefreshEvent
import event.RefreshEvent2
import app.res.IndexListener
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import app.recyclebin.RecycleBin
import task.TaskQueue
import app.util.AppSettings
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.DrawableBitmapUtils
import app.util.FileOps
import app.util.FileOpener
import app.util.FileUtil
import app.util.FileUtils
import app.util.IntentLauncher
import app.util.IoUtils
import app.util.PrefStore
import app.util.RenameUtils
import app.util.StorageUtils
import app.util.ThemeManager

import files.fileexplorer.filemanager.R

import filemanger.manager.iostudio.manager.ChoosePathActivity
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.FileOpenActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SearchActivity
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.func.cleaner.AllFileActivity
import filemanger.manager.iostudio.manager.func.cloud.CloudExploreActivity
import filemanger.manager.iostudio.manager.func.safe.folder.PinLockFragment
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity
import filemanger.manager.iostudio.manager.operations.TaskService
import filemanger.manager.iostudio.manager.service.CopyService
import filemanger.manager.iostudio.manager.service.DownloadService
import filemanger.manager.iostudio.manager.service.TransferSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File
import java.util.ArrayList
import java.util.HashSet

/**
 * Acts as the click listener for the bar buttons, the IndexListener for selection-count updates
 * and the PermissionUI result listener. The same instance is registered with the host activity and
 * with EventBus for as long as its view exists.
 */
class CommonControlFragment : BaseFileFragment(), View.OnClickListener, IndexListener,
	PermissionUI.ResultListener {
	/**
	 * Holds the last count passed to onIndexChanged. showMoreMenu reads it: for media folders the
	 * favourite item appears only when it is exactly 1.
	 */
	var selectionCount = 0
	private var binding: ExpandableItemBinding? = null
	/**
	 * Built once, so every popup entry shares one listener. handleMenuClick dismisses the popup
	 * before it dispatches on the tapped view's id.
	 */
	private val menuListener = View.OnClickListener { v: View -> handleMenuClick(this, v) }
	/**
	 * Chooses which actions appear. ALL_FILE and LARGE_FILE count as special mode, which hides
	 * copy, more and rename. FILE_EXPLORE shows the compress entry and MEDIA_FILE allows the
	 * open-location entry.
	 */
	enum class ControllerType {
		NORMAL,
		FILE_EXPLORE,
		LARGE_FILE,
		ALL_FILE,
		MEDIA_FILE
	}

	private var controllerType =
		ControllerType.NORMAL
	private var moreMenu: PopupWindow? = null

	/**
	 * Free-form label passed to VoteManager and FileOpener. isMediaFolder and getMediaFolderType
	 * also match it by substring. It is set through setSourceTag, setFrom or setMediaPath, or
	 * derived in onCreateView while it is still null.
	 */
	private var sourceTag: String? = null

	/**
	 * Keeps the source and target lists of an ExtraPermissionEvent with code -4 until the grant
	 * arrives. onPermissionGranted clears it after starting the service.
	 */
	private var batchOrigin: SelectionState? = null

	/**
	 * Created in onViewCreated with this fragment as its listener, so the permission-gated paths
	 * depend on onViewCreated having run.
	 */
	private var controller: PermissionUI? = null

	/**
	 * Created in onViewCreated and handed to RenameUtils.batchRename. It stays null before that.
	 */
	private var progressDialog: DelayedProgressDialog? = null

	fun setControllerType(type: ControllerType) {
		controllerType = type
	}

	/**
	 * Changes the type only on true. Passing false keeps whatever type is already set, so this
	 * setter never returns the bar to NORMAL.
	 */
	fun setFileExploreMode(fileExploreMode: Boolean) {
		if (fileExploreMode) {
			controllerType =
				ControllerType.FILE_EXPLORE
		}
	}

	/**
	 * Like setFileExploreMode, false is ignored, so the last true call among these setters decides
	 * the type.
	 */
	fun setLargeFileMode(largeFileMode: Boolean) {
		if (largeFileMode) {
			controllerType =
				ControllerType.LARGE_FILE
		}
	}

	fun setSourceTag(sourceTag: String?) {
		this.sourceTag = sourceTag
	}

	fun setFrom(from: String?) {
		setSourceTag(from)
	}

	fun setMediaPath(mediaPath: String?) {
		setSourceTag(mediaPath)
	}

	fun setLargeFile(largeFile: Boolean) {
		setLargeFileMode(largeFile)
	}

	/**
	 * Special mode is checked again at tap time in startCopyOrMove and showDeleteConfirm, so
	 * changing controllerType later affects behaviour even where visibility is not recomputed.
	 */
	private fun isSpecialMode(): Boolean {
		return controllerType == ControllerType.ALL_FILE ||
				controllerType == ControllerType.LARGE_FILE
	}

	private var moreButton: View? = null
	private var copyButton: View? = null
	private var moveButton: View? = null
	private var renameButton: View? = null
	private var deleteButton: View? = null

	/**
	 * updateActionButtons runs first and dereferences binding, so the binding inflated in
	 * onCreateView must still be set. The first onIndexChanged call passes 1 for any non-empty
	 * selection, so rename starts enabled until the host reports the real count.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val activity = activity
		if (activity == null) {
			return
		}
		updateActionButtons()
		copyButton = view.findViewById(R.id.ii)
		copyButton?.setOnClickListener(this)

		copyButton?.visibility = if (isSpecialMode()) View.GONE else View.VISIBLE

		moveButton = view.findViewById(R.id.s_)
		moveButton?.setOnClickListener(this)

		deleteButton = view.findViewById(R.id.jg)
		deleteButton?.setOnClickListener(this)

		moreButton = view.findViewById(R.id.s3)
		moreButton?.setOnClickListener(this)

		moreButton?.visibility = if (isSpecialMode()) View.GONE else View.VISIBLE
		// dividerTwo is shown only while direct copy/move is off and at least one of the new-copy
		// or new-move flags is still unset. handleMenuClick sets those flags when the matching
		// popup entries are tapped.
		if (!AppSettings.isUseDirectCopyMove()) {
			if (!PrefStore.getBoolean2("is_shown_new_copy", false)) {
				binding!!.dividerTwo.visibility = View.VISIBLE
			} else if (!PrefStore.getBoolean2("is_shown_new_move", false)) {
				binding!!.dividerTwo.visibility = View.VISIBLE
			}
		}

		renameButton = view.findViewById(R.id.y2)
		renameButton?.setOnClickListener(this)

		renameButton?.visibility = if (isSpecialMode()) View.GONE else View.VISIBLE

		val items = selectedItems
		onIndexChanged(if (items == null || items.isEmpty()) 0 else 1)


		// The controller must exist before any permission path runs. onExtraPermission,
		// onActivityResult and the delete flow all dereference it with !!.
		controller = PermissionUI(this)

		controller!!.listener = this

		progressDialog = DelayedProgressDialog(activity)
		progressDialog!!.setCanceledOnTouchOutside(false)

		// SortedActivity opened with isFromAnalyze keeps only delete visible, whatever the
		// special-mode checks above chose.
		if (isFromAnalyze()) {
			copyButton?.visibility = View.GONE
			moveButton?.visibility = View.GONE
			moreButton?.visibility = View.GONE
			renameButton?.visibility = View.GONE
		}
	}

	override fun getLayoutId(): Int {
		return -1
	}

	override fun initViews(view: View) {
	}


	/**
	 * A count of 0 disables all five buttons and dims them to alpha 0.5. Rename needs at least one
	 * item, and exactly one in SearchActivity or in hosts that report requiresSingleSelection. It
	 * is also switched off if any target is protected, which is checked on IO. Example: a count of
	 * 3 in SearchActivity turns rename off and leaves the other four on.
	 */
	override fun onIndexChanged(indexCount: Int) {
		launch {
			selectionCount = indexCount
			var renameEnabled = indexCount >= 1
			if (renameEnabled) {
				val activity = activity
				if (activity is SearchActivity) {
					renameEnabled = indexCount == 1
				} else if (activity is FileListHost && activity.requiresSingleSelection()) {
					renameEnabled = indexCount == 1
				}
				val first = findCurrentItem()
				val checked = checkedItems
				withContext(Dispatchers.IO) {
					// When nothing is checked, the current item is the only target. A null current
					// item is skipped by the loop, so rename stays enabled.
					val targets = if (checked != null && !checked.isEmpty()) checked else listOf(first)
					for (item in targets) {
						if (item != null && StorageUtils.isProtected(item)) {
							renameEnabled = false
							break
						}
					}
				}
			}
			// The buttons are dereferenced with !!, so this block expects onViewCreated to have
			// found all five views.
			val copyB = copyButton
			copyB!!.isEnabled = indexCount > 0
			copyB.alpha = if (indexCount > 0) 1f else 0.5f
			val moveB = moveButton
			moveB!!.isEnabled = indexCount > 0
			moveB.alpha = if (indexCount > 0) 1f else 0.5f
			val deleteB = deleteButton
			deleteB!!.isEnabled = indexCount > 0
			deleteB.alpha = if (indexCount > 0) 1f else 0.5f
			val moreB = moreButton
			moreB!!.isEnabled = indexCount > 0
			moreB.alpha = if (indexCount > 0) 1f else 0.5f
			val renameB = renameButton
			renameB!!.isEnabled = renameEnabled
			renameB.alpha = if (!renameEnabled) 0.5f else 1f
		}
	}

	override fun onPermissionFailed() {
		ToastUtils2.show(R.string.oo)
	}

	/**
	 * Turns pendingAction into a toast: -1, -6/-4 and -2 each have a message. Any other code,
	 * including 0, shows nothing.
	 */
	fun onTaskResult() {
		val messageId: Int
		when (pendingAction) {
			-1 -> messageId = R.string.fa
			-6, -4 -> messageId =
				R.string.qm
			-2 -> messageId = R.string.ee
			else -> messageId = 0
		}
		if (messageId != 0) {
			ToastUtils2.show(messageId)
		}
	}

	/**
	 * Runs on the main thread through EventBus and lists the failed paths in a dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onBatchFail(event: BatchFailEvent) {
		showBatchFailDialog(event.getItems())
	}

	/**
	 * Copy goes straight to startCopyOrMove(false, true). Move goes through showMoveDialog(true),
	 * which may ask for a storage grant first. Delete and rename report the click to VoteManager
	 * before acting.
	 */
	override fun onClick(view: View) {
		when (view.id) {
			R.id.ii -> {
				// The first direct copy hides dividerOne and stores the flag, so
				// updateActionButtons stops showing it afterwards.
				if (AppSettings.isUseDirectCopyMove()) {
					if (!PrefStore.getBoolean2("is_shown_direct_copy", false)) {
						binding!!.dividerOne.visibility = View.GONE
						PrefStore.putBoolean2("is_shown_direct_copy", true)
					}
				}
				startCopyOrMove(false, true)
			}
			R.id.jg -> {
				VoteManager.trackSourceClick(sourceTag, "Delete")
				if (isFromAnalyze()) {
					Analytics.trackEvent("APPManager", "Delete")
				}
				showDeleteConfirm()
			}
			R.id.s3 -> showMoreMenu()
			R.id.s_ -> {
				// The same one-time hint handling as copy, applied to dividerThree and the
				// direct-move flag.
				if (AppSettings.isUseDirectCopyMove()) {
					if (!PrefStore.getBoolean2("is_shown_direct_move", false)) {
						binding!!.dividerThree.visibility = View.GONE
						PrefStore.putBoolean2("is_shown_direct_move", true)
					}
				}
				showMoveDialog(true)
			}
			R.id.y2 -> {
				VoteManager.trackSourceClick(sourceTag, "Rename")
				renameSelected()
			}
		}
	}

	/**
	 * An ExitEvent makes the host leave selection mode. This fragment posts one itself after
	 * favourite, safe-folder and add-to-home actions.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onExitAction(event: ExitEvent) {
		refreshHostActivity()
	}

	/**
	 * Only codes -1 and -4 store state. For any other code nothing is saved and pendingAction
	 * keeps its previous value, but the permission request is still made for the first file's
	 * path.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onExtraPermission(event: ExtraPermissionEvent) {
		val list = event.files
		// A null or empty list stops here, before list[0] is read.
		if (list == null || list.isEmpty()) return
		val action = event.code
		if (action != -4) {
			if (action == -1) {
				pendingItems = list
				pendingAction = -1
			}
		} else {
			// A fresh SelectionState holds this event's sources and targets, replacing any earlier
			// batch that was not finished.
			batchOrigin = SelectionState()
			batchOrigin!!.batchOrigin = list
			batchOrigin!!.batchDes = event.targets
			pendingAction = -4
		}
		controller!!.requestPermission(list[0].getAbsolutePath())
	}

	/**
	 * This subscription has no threadMode, so EventBus delivers it on the thread that posted. It
	 * relabels the buttons and sets dividerTwo: visible only when direct copy/move is off and a
	 * new-copy or new-move flag is unset.
	 */
	@Subscribe
	fun onRefreshFragment(event: RefreshEvent2) {
		updateActionButtons()

		if (!AppSettings.isUseDirectCopyMove()) {
			if (!PrefStore.getBoolean2("is_shown_new_copy", false)) {
				binding!!.dividerTwo.visibility = View.VISIBLE
			} else if (!PrefStore.getBoolean2("is_shown_new_move", false)) {
				binding!!.dividerTwo.visibility = View.VISIBLE
			} else {
				binding!!.dividerTwo.visibility = View.GONE
			}
		} else {
			binding!!.dividerTwo.visibility = View.GONE
		}
	}

	private var pendingItems: List<FileItem>? = null

	/**
	 * Request 1002 with RESULT_OK is the safe-folder setup started in showSafeFolderPrompt, and it
	 * resumes moveToSafeFolder. Any other result that carries data goes to PermissionUI. When
	 * pendingAction is -2, a COMPRESS refresh is posted whether or not data came back.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
			moveToSafeFolder()
		} else {
			if (data != null) {
				controller!!.onActivityResult(requestCode, resultCode, data)
			}
			if (pendingAction == -2) {
				val refreshEvent = RefreshEvent()
				refreshEvent.action = RefreshEvent.EventAction.COMPRESS
				EventBus.getDefault().post(refreshEvent)
			}
		}
	}

	/**
	 * Set by the compress callback through assignPendingResult and read when a -2 grant arrives.
	 */
	private var pendingResult: ItemBundle? = null

	/**
	 * 0 means no pending action. The codes set in this class are -1 for deleting pendingItems, -3
	 * and -7 for showMoveDialog with setResultPath true and false, -4 for a batch in batchOrigin,
	 * and -5 for the safe-folder move. -2 comes through assignPendingAction, and -6 is handled
	 * like -4.
	 */
	private var pendingAction = 0

	/**
	 * The stored state, not the uri, decides what resumes. pendingAction is not reset here, so a
	 * later grant with no new request runs the same branch again.
	 */
	override fun onPermissionGranted(uri: Uri) {
		when (pendingAction) {
			-7 -> showMoveDialog(false)
			-6, -4 -> {
				val ctx = context
				if (ctx != null) {
					val paste = Intent(context, TaskService::class.java)
					paste.action = "com.filemamager.action_start"
					batchOrigin?.let {
						val sources = it.batchOrigin.map { item -> item.getAbsolutePath() }
						val extras = it.batchDes.map { item -> item.getAbsolutePath() }
						// Above 500 sources, both path lists go into TaskQueue instead of extras,
						// and the intent carries only the action and code 4. At 500 or fewer, they
						// travel as the "list" and "extraList" extras.
						if (sources.size > 500) {
							TaskQueue.clear()
							TaskQueue.setPaths(sources)
							TaskQueue.setExtraPaths(extras)
						} else {
							paste.putStringArrayListExtra("list", ArrayList(sources))
							paste.putStringArrayListExtra(
								"extraList",
								ArrayList(extras)
							)
						}
					}
					paste.putExtra("code", 4)
					ctx.startService(paste)
				}
				// Runs even when context was null, so a grant that arrives after detaching drops
				// the batch.
				batchOrigin = null
			}
			-5 -> moveToSafeFolder()
			-3 -> showMoveDialog(true)
			-2 -> pendingResult!!.let {
				runFileOperation(
					it.items,
					it.title,
					it.path
				)
			}
			-1 -> {
				val ctx = context
				if (ctx != null) {
					val paste = Intent(context, TaskService::class.java)
					paste.action = "com.filemamager.action_start"
					// A null pendingItems returns from the whole method, so the reset to null
					// below is skipped in that case.
					val items = pendingItems ?: return
					val paths = items.map { it.getAbsolutePath() }
					// The same 500-path split as elsewhere. Code 3 is the same service code the
					// delete confirmation sends.
					if (items.size > 500) {
						TaskQueue.clear()
						TaskQueue.setPaths(paths)
					} else {
						paste.putStringArrayListExtra(
							"list",
							ArrayList(paths)
						)
					}
					paste.putExtra("code", 3)
					ctx.startService(paste)
				}
				pendingItems = null
			}
		}
	}

	/**
	 * Registers with whichever of the six host types is attached. Also clears any paths left in
	 * TaskQueue and posts RefreshEvent2(1), registers for events, and inflates the binding that
	 * onViewCreated and updateActionButtons need.
	 */
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View {
		val activity = activity
		if (activity is MainActivity) {
			activity.registerControlFragment(this)
		} else if (activity is FileExploreActivity) {
			activity.registerControlFragment(this)
			// Derives a tag from the first selected item only when none was set before this call:
			// a file gives the File tag and a folder gives the Folder tag. A NetworkFile first
			// item then replaces it with a local-network tag.
			if (sourceTag == null) {
				val items = selectedItems
				launch(Dispatchers.IO) {
					val tag: String
					if (items != null && !items.isEmpty()) {
						tag = if (items[0]!!.isFile()) "StorageFileManage" else "StorageFolderManage"
					} else {
						// An empty but non-null selection picks the folder tag, and a null
						// selection picks the file tag. Example: items = [] gives
						// StorageFolderManage.
						tag = if (items != null) "StorageFolderManage" else "StorageFileManage"
					}
					setSourceTag(tag)
					if (items != null && !items.isEmpty() && items[0] is NetworkFile) {
						val first = items[0]
						setSourceTag(if (first != null && first.isFile()) "LocalnetworkFileManage" else "LocalnetworkFolderManage")
					}
				}
			}
		} else if (activity is SortedActivity) {
			activity.registerControlFragment(this)
		} else if (activity is SearchActivity) {
			activity.registerControlFragment(this)
		} else if (activity is AllFileActivity) {
			activity.registerControlFragment(this)
		} else if (activity is CloudExploreActivity) {
			activity.registerControlFragment(this)
			// The cloud host follows the same rule as the explorer branch, with the Cloud tags and
			// no network override.
			if (sourceTag == null) {
				val items = selectedItems
				launch(Dispatchers.IO) {
					val tag: String
					if (items != null && !items.isEmpty()) {
						tag = if (items[0]!!.isFile()) "CloudFileManage" else "CloudFolderManage"
					} else {
						tag = if (items != null) "CloudFolderManage" else "CloudFileManage"
					}
					setSourceTag(tag)
				}
			}
		}
		if (TaskQueue.hasPending()) {
			TaskQueue.clear()
			EventBus.getDefault().post(RefreshEvent2(1))
		}
		// This pairs with the unregister in onDestroyView. The @Subscribe handlers fire only
		// between the two.
		EventBus.getDefault().register(this)
		binding = ExpandableItemBinding.inflate(inflater, container, false)
		return getBinding().root
	}

	/**
	 * Checks video, then audio, then image, returning 1, 2 or 3 for the first match. It returns 0
	 * when the tag is empty or nothing matches. doFavoriteTask uses the result as the favourites
	 * category.
	 */
	private fun getMediaFolderType(): Int {
		if (!TextUtils.isEmpty(sourceTag)) {
			if (sourceTag!!.contains("VideoFolderFragment")) {
				return 1
			} else if (sourceTag!!.contains("AudioFolderFragment")) {
				return 2
			} else if (sourceTag!!.contains("ImageFolderFragment")) {
				return 3
			}
		}
		return 0
	}

	/**
	 * Null when the host is not a FileListHost. A null entry in the selection throws at the !!.
	 */
	private val selectedPaths: ArrayList<String>?
		get() {
			val items = selectedItems
			if (items != null) {
				val paths = ArrayList<String>()
				for (item in items) {
					paths.add(item!!.getAbsolutePath())
				}
				return paths
			}
			return null
		}

	private fun findCurrentItem(): FileItem? {
		val activity = activity
		return if (activity is FileListHost) activity.getCurrentItem() else null
	}

	/**
	 * The host's whole selection. checkedItems below is a separate host list, and renameSelected
	 * and performOnSelection prefer it when present.
	 */
	private val selectedItems: List<FileItem?>?
		get() {
			val activity = activity
			if (activity is FileListHost) {
				return activity.getSelectedItems()
			}
			return null
		}

	private val checkedItems: List<FileItem?>?
		get() {
			val activity = activity
			if (activity is FileListHost) {
				return activity.getCheckedItems()
			}
			return null
		}

	private fun refreshCurrentFragment() {
		val activity = activity
		if (activity is FileListHost) {
			activity.refreshCurrentFragment()
		}
	}

	/**
	 * Only asks the host to leave selection mode. Hosts outside the six listed types are left
	 * untouched.
	 */
	private fun refreshHostActivity() {
		val activity = activity
		if (activity is MainActivity) {
			activity.exitSelectMode()
		} else if (activity is FileExploreActivity) {
			activity.exitSelectMode()
		} else if (activity is SortedActivity) {
			activity.exitSelectMode()
		} else if (activity is SearchActivity) {
			activity.exitSelectMode()
		} else if (activity is AllFileActivity) {
			activity.exitSelectMode()
		} else if (activity is CloudExploreActivity) {
			activity.exitSelectMode()
		}
	}

	// Collects the distinct storage roots of the given paths that need an access grant.
	private fun toUniqueSet(paths: List<String>): Set<String> {
		// Each path is reduced to its permission root and null roots are dropped. Because the
		// result is a HashSet, firstOrNull in showMoveDialog has no fixed order among several
		// roots.
		val paths2 = HashSet<String>()
		for (path in paths) {
			val path1 = PermissionUI.getPermissionRoot(path)
			if (!paths2.contains(path1) && path1 != null) {
				paths2.add(path1)
			}
		}
		return paths2
	}

	private fun getBinding(): ExpandableItemBinding {
		return binding!!
	}

	/**
	 * Prefers checked items over the selection and drops nulls, then starts a batch rename with
	 * this fragment as listener and the shared progress dialog.
	 */
	private fun performOnSelection() {
		val items = if (checkedItems != null) checkedItems else selectedItems
		val mInfo = items?.filterNotNull()
		val activity = activity
		if (mInfo != null && activity != null) {
			RenameUtils.batchRename(
				activity,
				mInfo,
				this,
				progressDialog
			)
		}
	}

	/**
	 * Loads TaskQueue with the selected paths in both branches. When not in special mode and
	 * newMode matches the direct copy/move setting, it pastes in place: it sets operation 1 for
	 * copy or 2 for cut plus the page type, exits selection and posts RefreshEvent2. Otherwise it
	 * opens ChoosePathActivity with code 1 or 2.
	 */
	private fun startCopyOrMove(cut: Boolean, newMode: Boolean) {
		val items = selectedItems
		if (items == null || items.isEmpty()) return
		TaskQueue.clear()
		TaskQueue.setPaths(selectedPaths)
		val directCopyMove = AppSettings.isUseDirectCopyMove()
		val special = isSpecialMode()
		// Example: with direct copy on, the bar's copy button (newMode true) pastes in place,
		// while the popup copy entry (newMode false) opens the chooser. With the setting off, the
		// reverse holds.
		if (!special && (newMode && directCopyMove || !newMode && !directCopyMove)) {
			if (cut) {
				VoteManager.trackSourceClick(sourceTag, "Cut")
			} else {
				VoteManager.trackSourceClick(sourceTag, "Copyhere")
			}
			TaskQueue.setOperation(if (cut) 2 else 1)
			TaskQueue.setPageType(getPageType())
			refreshHostActivity()
			EventBus.getDefault().post(RefreshEvent2())
		} else {
			if (cut) {
				VoteManager.trackSourceClick(sourceTag, "Move")
			} else {
				VoteManager.trackSourceClick(sourceTag, "Copy")
			}
			val intent = IntentLauncher.createInAppIntent(activity, ChoosePathActivity::class.java)
			intent.putExtra("code", if (!cut) 1 else 2)
			// Special mode adds isNoCutHint to the chooser intent. The paste-in-place branch above
			// cannot be reached in that mode.
			if (isSpecialMode()) {
				intent.putExtra("isNoCutHint", true)
			}
			startActivity(intent)
		}
	}

	/**
	 * Builds the key "/<hash of file id>/<name>", registers the remote file with the activity's
	 * cache server, and sets the returned URL as the path override. With no cache server the
	 * override is an empty string. Without an entry, or outside CloudExploreActivity, the item
	 * comes back unchanged.
	 */
	private fun resolveCloudItem(item: CloudFile): FileItem {
		val acc = item.getEntry()
			?: return item
		val key = "/" + IoUtils.md5ShortHash(acc.getFileId()) + "/" + acc.getName()
		if (activity is CloudExploreActivity) {
			val mEngine = (activity as CloudExploreActivity).getCacheServer()
			val tempPath = mEngine?.let {
				it.register(key, item.getAbsolutePath(), acc.getMimeType(), acc.getSize())
				it.getUrl(key)
			} ?: ""
			item.setPathOverride(tempPath)
		}
		return item
	}

	/**
	 * Undoes the registrations made in onCreateView and drops the binding, so no view code may run
	 * after this point.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		val activity = activity
		if (activity is MainActivity) {
			activity.unregisterControlFragment(this)
		} else if (activity is FileExploreActivity) {
			activity.unregisterControlFragment(this)
		} else if (activity is SortedActivity) {
			activity.unregisterControlFragment(this)
		} else if (activity is SearchActivity) {
			activity.unregisterControlFragment(this)
		} else if (activity is AllFileActivity) {
			activity.unregisterControlFragment(this)
		} else if (activity is CloudExploreActivity) {
			activity.unregisterControlFragment(this)
		}
		EventBus.getDefault().unregister(this)
		binding = null
	}

	/**
	 * Same scheme as resolveCloudItem, but the key hashes the network path, and the MIME type and
	 * size come from the item itself. It applies only under FileExploreActivity.
	 */
	private fun resolveLocalItem(item: NetworkFile): FileItem {
		val key: String = "/" + IoUtils.md5ShortHash(item.getAbsolutePath()) + "/" + item.getName()
		val activity = activity
		if (activity is FileExploreActivity) {
			val mEngine = activity.getCacheServer()
			val tempPath = mEngine?.let {
				it.register(key, item.getAbsolutePath(), FileUtil.getMimeType(item.getName()), item.length())
				it.getUrl(key)
			} ?: ""
			item.setPathOverride(tempPath)
		}
		return item
	}

	/**
	 * Clears cache categories for the items' paths, posts a DELETE refresh carrying the items, and
	 * runs the media scan unless scanMedia is false.
	 */
	internal fun deleteItems(selectedItems: List<FileItem>, scanMedia: Boolean = true) {
		CacheCleaner.clearCategories(selectedItems.map { it.absolutePath2 })
		val refreshEvent = RefreshEvent()
		refreshEvent.action = RefreshEvent.EventAction.DELETE
		refreshEvent.actionFiles = selectedItems
		EventBus.getDefault().post(refreshEvent)
		if (scanMedia) {
			scanMediaFiles(selectedItems)
		}
	}

	/**
	 * Posts COMPRESS first, then a REFRESH for the given directory, so listeners see both in that
	 * order.
	 */
	private fun notifyCompressed(path: String?) {
		val compressEvent = RefreshEvent()
		compressEvent.action = RefreshEvent.EventAction.COMPRESS
		EventBus.getDefault().post(compressEvent)
		val refreshEvent = RefreshEvent()
		refreshEvent.action = RefreshEvent.EventAction.REFRESH
		refreshEvent.path = path
		EventBus.getDefault().post(refreshEvent)
	}

	/**
	 * Passes every item path to the media scanner, with null MIME types and no callback. A null or
	 * empty list does nothing.
	 */
	private fun scanMediaFiles(items: List<FileItem>?) {
		if (items != null && !items.isEmpty()) {
			val paths = arrayOfNulls<String>(items.size)
			for (i in 0 until items.size) {
				paths[i] = items[i].getAbsolutePath()
			}
			MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null)
		}
	}

	/**
	 * Puts the item's directory flag and path into the shortcut intent. The item must not be null.
	 */
	private fun putItemExtras(intent: Intent, item: FileItem?): Intent {
		intent.putExtra("isDir", item!!.isDirectory)
		intent.putExtra("path", item.getAbsolutePath())
		return intent
	}

	/**
	 * Builds a new popup on each call and wires every entry to menuListener. Visibility is worked
	 * out on IO from the selection, then applied on Main, and the popup shows under moreButton
	 * only if the fragment is still alive.
	 */
	private fun showMoreMenu() {
		val ctx = context ?: return
		val contentView = LayoutInflater.from(ctx)
			.inflate(R.layout.fb, null, false)

		moreMenu = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		contentView.minimumWidth = DimenUtils.dpToPx(170f)
		moreMenu!!.contentView = contentView
		moreMenu!!.isFocusable = true
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			moreMenu!!.elevation = DimenUtils.dpToPxF(ctx, 8f)
		}
		moreMenu!!.setBackgroundDrawable(
			ContextCompat.getDrawable(
				ctx,
				R.drawable.dh
			)
		)

		contentView.findViewById<View>(R.id.wn).setOnClickListener(menuListener)
		val compressView = contentView.findViewById<View>(R.id.hy)
		compressView.setOnClickListener(menuListener)
		compressView.visibility = if (controllerType === ControllerType.FILE_EXPLORE) View.VISIBLE else View.GONE
		val safeFolderView = contentView.findViewById<View>(R.id.yt)
		safeFolderView.setOnClickListener(menuListener)
		val shareView = contentView.findViewById<View>(R.id.a06)
		shareView.setOnClickListener(menuListener)
		val openWithView = contentView.findViewById<View>(R.id.uj)
		openWithView.setOnClickListener(menuListener)
		val openAsView = contentView.findViewById<View>(R.id.uf)
		openAsView.setOnClickListener(menuListener)
		val pinView = contentView.findViewById<View>(R.id.top)
		pinView.setOnClickListener(menuListener)
		val locationView = contentView.findViewById<View>(R.id.uh)
		locationView.setOnClickListener(menuListener)
		val favoriteView = contentView.findViewById<View>(R.id.ln)
		favoriteView.setOnClickListener(menuListener)
		val hideView = contentView.findViewById<View>(R.id.na)
		hideView.setOnClickListener(menuListener)
		val addToHomeView = contentView.findViewById<View>(R.id.cb)
		addToHomeView.setOnClickListener(menuListener)
		contentView.findViewById<View>(R.id.ig).setOnClickListener(menuListener)
		contentView.findViewById<View>(R.id.s7).setOnClickListener(menuListener)

		// With direct copy/move on, the popup's copy and move entries get swapped labels and
		// icons, the counterpart of what updateActionButtons shows on the bar.
		if (AppSettings.isUseDirectCopyMove()) {
			val copy = contentView.findViewById<TextView>(R.id.rx)
			copy?.setText(R.string.ey)
			val copyIcon = contentView.findViewById<ImageView>(R.id.rv)
			copyIcon?.setImageResource(R.drawable.hy)

			val move = contentView.findViewById<TextView>(R.id.s2)
			move?.setText(R.string.lv)

			val moveIcon = contentView.findViewById<ImageView>(R.id.s0)
			moveIcon?.setImageResource(R.drawable.iy)
		}

		// Each "new" marker stays until its flag is stored when the matching entry is tapped.
		if (!PrefStore.getBoolean2("is_shown_new_copy", false)) {
			contentView.findViewById<View>(R.id.rw).visibility = View.VISIBLE
		}
		if (!PrefStore.getBoolean2("is_shown_new_move", false)) {
			contentView.findViewById<View>(R.id.s1).visibility = View.VISIBLE
		}


		launch(Dispatchers.IO) {
			val items = selectedItems
			val first = findCurrentItem()
			var allowSafeFolder = false
			// Safe folder needs API 23 or higher, a first item that is an unprotected LocalFile,
			// and no directories anywhere in the selection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (items != null && !items.isEmpty() && items[0] is LocalFile && !StorageUtils.isProtected(items[0])) {
					allowSafeFolder = items.none { it != null && it.isDirectory }
				}
			}
			// Hides open-with and open-as for several items, a single folder or a restricted cloud
			// item. A null or empty selection keeps them visible.
			val multiOrFolder = when {
				items == null -> false
				items.size > 1 -> true
				items.size == 1 -> items[0]!!.isDirectory || isCloudItemRestricted(items[0])
				else -> false
			}

			// Pinning needs exactly one selected directory whose parent is a storage path.
			val allowPin = items != null && items.size == 1 && items[0]!!.isDirectory &&
				StorageUtils.isStoragePath(items[0]!!.getParent(), true)

			val allowLocation = items != null && items.size == 1 && controllerType == ControllerType.MEDIA_FILE
				&& !isMediaFolder

			// Favourite is offered for one unprotected item outside media folders, or inside a
			// media folder when the count is 1 and the current item is unprotected.
			val allowFavoriteForSingle = !isMediaFolder
				&& items != null && items.size == 1
				&& !StorageUtils.isProtected(items[0])

			val allowFavoriteForFolder = selectionCount == 1
				&& isMediaFolder && first != null
				&& !StorageUtils.isProtected(first)

			val allowFavorite = allowFavoriteForSingle || allowFavoriteForFolder
			val allowHide = (activity is FileExploreActivity || activity is SearchActivity)
				&& items != null && !items.isEmpty()
				&& !StorageUtils.isProtected(items[0])
			// Add-to-home needs one item outside media folders that is neither a CloudFile nor a
			// NetworkFile. A UriDocumentFile also needs FileUtil.canOpenWith on its path.
			val allowAddToHome = if (isMediaFolder || items == null || items.size != 1 || items[0] is CloudFile
				|| items[0] is NetworkFile
			) false else {
				if (items[0] !is UriDocumentFile) {
					true
				} else {
					FileUtil.canOpenWith(items[0]!!.getAbsolutePath())
				}
			}
			launch(Dispatchers.Main) {
				shareView.visibility = if (items != null && canShareAll(items)) View.VISIBLE else View.GONE
				safeFolderView.visibility = if (allowSafeFolder) View.VISIBLE else View.GONE
				openWithView.visibility = if (multiOrFolder) View.GONE else View.VISIBLE
				openAsView.visibility = if (multiOrFolder) View.GONE else View.VISIBLE
				pinView.visibility = if (allowPin) View.VISIBLE else View.GONE
				locationView.visibility = if (allowLocation) View.VISIBLE else View.GONE
				favoriteView.visibility = if (allowFavorite) View.VISIBLE else View.GONE
				hideView.visibility = if (allowHide) View.VISIBLE else View.GONE
				addToHomeView.visibility = if (allowAddToHome) View.VISIBLE else View.GONE
				if (isAlive()) {
					moreMenu?.showAsDropDown(moreButton)
				}
			}
		}
	}

	/**
	 * True only for a CloudFile whose entry exists and reports isRestricted.
	 */
	private fun isCloudItemRestricted(item: FileItem?): Boolean {
		if (item is CloudFile) {
			val acct = item.getEntry()
			if (acct != null && acct.isRestricted()) {
				return true
			}
		}
		return false
	}

	/**
	 * Returns false as soon as any item is a restricted cloud item, or a cloud or network
	 * directory. Local directories do not block sharing, and an empty list gives true.
	 */
	private fun canShareAll(items: List<FileItem?>): Boolean {
		for (item in items) {
			if (isCloudItemRestricted(item) || (item is CloudFile || item is NetworkFile) && item.isDirectory) {
				return false
			}
		}
		return true
	}

	/**
	 * The toggle runs on a background runnable only for exactly one item. The host leaves
	 * selection mode either way.
	 */
	private fun pinToTopSelected() {
		val items = selectedItems
		if (items != null && items.size == 1) {
			val path = items[0]!!.getAbsolutePath()
			MyApplication.getInstance().runOnBackground(Runnable { togglePinToTop(path, this) })
		}
		refreshHostActivity()
	}

	/**
	 * Copy and move from the popup store their "new" flags and call the non-direct variants,
	 * startCopyOrMove(false, false) and showMoveDialog(false). The favourite entry goes to
	 * handleSelectedPath without its own click report here.
	 */
	private fun handleMenuClick(host: CommonControlFragment, view: View) {
		host.moreMenu!!.dismiss()

		when (view.id) {
			R.id.cb -> {
				VoteManager.trackSourceClick(host.sourceTag, "AddtoHomeScreen")
				host.addToHomeScreen()
			}
			R.id.hy -> {
				VoteManager.trackSourceClick(host.sourceTag, "Compress")
				host.showCompressDialog()
			}
			R.id.ig -> {
				PrefStore.putBoolean2("is_shown_new_copy", true)
				host.startCopyOrMove(false, false)
			}
			R.id.ln -> host.handleSelectedPath()
			R.id.na -> {
				VoteManager.trackSourceClick(host.sourceTag, "Hide")
				host.hideSelected()
			}
			R.id.s7 -> {
				PrefStore.putBoolean2("is_shown_new_move", true)
				host.showMoveDialog(false)
			}
			R.id.uf -> {
				VoteManager.trackSourceClick(host.sourceTag, "OpenAs")
				host.openAs()
			}
			R.id.uh -> {
				VoteManager.trackSourceClick(host.sourceTag, "OpenFileLocation")
				host.openFileLocation()
			}
			R.id.uj -> {
				VoteManager.trackSourceClick(host.sourceTag, "OpenWith")
				host.openWith()
			}
			R.id.wn -> {
				VoteManager.trackSourceClick(host.sourceTag, "Properties")
				host.openProperties()
			}
			R.id.yt -> {
				VoteManager.trackSourceClick(host.sourceTag, "MovetoSafefolder")
				host.showSafeFolderPrompt()
			}
			R.id.a06 -> {
				VoteManager.trackSourceClick(host.sourceTag, "Share")
				host.shareSelected()
			}
			R.id.top -> host.pinToTopSelected()
		}
	}

	/**
	 * The default name is the parent folder's name for several items and the item's own name for
	 * one, falling back to the first item's name when that is empty. Example: a.txt and b.txt in
	 * /x/docs give "docs", and confirming gives docs.zip.
	 */
	private fun showCompressDialog() {
		val items = selectedItems
		if (items == null || items.isEmpty()) {
			return
		}
		val anchor = if (items.size > 1) items[0]!!.getParentFile() else items[0]
		val defaultName = if (TextUtils.isEmpty(anchor!!.getName())) items[0]!!.getName() else anchor.getName()
		val contentView = LayoutInflater.from(
			context
		)
			.inflate(R.layout.hd, null, false)
		val nameInput = contentView.findViewById<EditText>(R.id.y0)
		val errorText = contentView.findViewById<TextView>(R.id.le)
		val ctx = context ?: return
		errorText.text = ctx.getString(R.string.qn, "/")
		val dlg = MultiOptionDialog(ctx)
			.setTitleRes(R.string.eg)
			.setCustomView(contentView)
			.setPositiveNegativeButtons(ctx.getString(R.string.eg), ctx.getString(R.string.d1))
			.setListener(object : MultiOptionDialog.ActionListener() {
				override fun onPositiveClick(dialog: BaseDialog) {
					val fileName = nameInput.text.toString().trim()
					// An empty trimmed name leaves the dialog open, because super.onPositiveClick
					// is skipped.
					if (fileName.isEmpty()) return
					// The archive is the typed name with ".zip", as CompressDialogCallback names it.
					compressItems(items, "$fileName.zip")
					super.onPositiveClick(dialog)
				}
			})
		dlg.setCanceledOnTouchOutside(false)
		dlg.setOnDismissListener { app.util.CommonUtils.setKeyboardVisible(nameInput, false) }
		dlg.setOnKeyListener { _, keyCode, _ ->
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dlg.dismiss()
				return@setOnKeyListener true
			}
			false
		}
		// The text is set after showing. Focus, full selection and keyboard follow 200 ms later
		// through postDelayed.
		DlgUtils.showSafely(dlg)
		nameInput.setText(defaultName)
		val d_ = defaultName
		nameInput.postDelayed({
			nameInput.requestFocus()
			nameInput.setSelection(0, d_.length)
			app.util.CommonUtils.setKeyboardVisible(nameInput, true)
		}, 200)
		val positiveButton = dlg.getPositiveButton()
		nameInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}

			// Disables the positive button for an empty name or any '/', and shows the error text
			// only for '/'.
			override fun afterTextChanged(s: Editable?) {
				val fileName = s?.toString()?.trim().orEmpty()
				val invalid = fileName.contains('/')
				positiveButton.isEnabled = fileName.isNotEmpty() && !invalid
				errorText.visibility = if (invalid) View.VISIBLE else View.GONE
			}
		})
	}

	/**
	 * Shows a non-cancelable progress dialog, drops null items and starts CompressTask. Its
	 * callback gets the same target, name and list, and can reach back through the accessors
	 * below.
	 */
	private fun runFileOperation(items: List<FileItem?>, targetPath: String, name: String) {
		val ctx = context ?: return
		val progressDlg = MultiOptionDialog(ctx)
		val progressView = LayoutInflater.from(ctx)
			.inflate(R.layout.ic, null, false)
		val dialog: Dialog = progressDlg.setCustomView(progressView)
		dialog.setCancelable(false)
		dialog.show()
		val list = ArrayList<FileItem>()
		list.addAll(items.filterNotNull())
		CompressTask(dialog, list, targetPath, name, CompressTaskCallback(targetPath, name, this, list)).start3()
	}

	// What CompressTaskCallback reaches in this fragment.
	fun getController(): PermissionUI? = controller

	fun getPendingResult(): ItemBundle? = pendingResult

	fun assignPendingResult(bundle: ItemBundle?) {
		pendingResult = bundle
	}

	fun assignPendingAction(action: Int) {
		pendingAction = action
	}

	/**
	 * Exposes notifyCompressed so the callback can post COMPRESS followed by a REFRESH of dir.
	 */
	fun postCompressAndRefreshOf(dir: String) = notifyCompressed(dir)

	private fun compressItems(items: List<FileItem?>, name: String) {
		val path = items[0]!!.getAbsolutePath()
		// content: paths take the target from the decoded URI text. It is cut at the last '/' or
		// ':' and ends with that separator. Other paths use the first item's parent folder.
		if (path.startsWith("content:")) {
			val decoded = Uri.decode(path)
			val colon = decoded.lastIndexOf(":")
			val slash = decoded.lastIndexOf("/")
			var root: String
			if (colon < slash) {
				root = decoded.substring(0, slash)
				if (!root.endsWith("/")) {
					root = "$root/"
				}
			} else {
				root = decoded.substring(0, colon)
				if (!root.endsWith(":")) {
					root = "$root:"
				}
			}
			// The trim drops leading and trailing characters up to and including space.
			runFileOperation(items, root.trim { it <= ' ' }, name)
			return
		}
		runFileOperation(items, items[0]!!.getParentFile().getAbsolutePath(), name)
	}

	/**
	 * A cloud or network first item sends the whole selection to DownloadService as SHARE. Each
	 * file goes into a folder hashed from its id or path plus modification time, and the first
	 * non-null account is attached. Otherwise, when allAreFolders reports every item as LocalFile,
	 * shareFiles is used; in all other cases, shareItems.
	 */
	private fun shareSelected() {
		NewUserFlow.trackNewUserFlow("Operate/Share")
		val items = selectedItems
		if (items == null || items.isEmpty()) return
		val ctx = activity ?: return
		if (items[0] is CloudFile || items[0] is NetworkFile) {
			val list = ArrayList<TransferSummary.TransferItem>()
			var account: Account? = null
			for (item in items) {
				if (item is CloudFile) {
					// A CloudFile without an entry is skipped, so the download list can be shorter
					// than the selection.
					val a = item.getEntry() ?: continue
					if (account == null && a.getAccount() != null) {
						account = a.getAccount()
					}
					val folder = IoUtils.md5ShortHash(a.getFileId() + "-" + a.getModifiedTime()) + "/" + a.getName()
					list.add(TransferSummary.TransferItem(a.getFileId(), a.getSize(), folder))
				} else if (item is NetworkFile) {
					val folder = IoUtils.md5ShortHash(item.getAbsolutePath() + "-" + item.lastModified()) + "/" + item.getName()
					list.add(
						TransferSummary.TransferItem(item.getAbsolutePath(), item.length(), folder)
					)
				}
			}
			val service = Intent(ctx, DownloadService::class.java)
			service.action = "com.filemamager.action_download_start"
			if (account != null) {
				service.putExtra("account", account)
			}
			service.putExtra("code", DownloadService.OperationType.SHARE.ordinal)
			service.putParcelableArrayListExtra("fileList", list)
			ctx.startService(service)
		} else if (allAreFolders(items)) {
			IntentLauncher.shareFiles(FileOpener.toFileList(items), ctx)
		} else {
			IntentLauncher.shareItems(items, ctx)
		}
		refreshHostActivity()
	}

	/**
	 * Remote video, audio and image files open through the cache-server URL. Other remote files
	 * are downloaded with OPEN_WITH. Local files open in a chooser, and the jar flag is true only
	 * for a case-insensitive "jar" extension.
	 */
	private fun openWith() {
		NewUserFlow.trackNewUserFlow("Operate/OpenWith")
		val items = selectedItems
		if (items == null || items.isEmpty()) return
		val selected = items[0]
		val activity = activity ?: return
		if (selected is CloudFile || selected is NetworkFile) {
			val name = selected!!.getName()
			var opened: FileItem? = null
			if (FileUtil.isVideo(name) || FileUtil.isAudio(name) || FileUtil.isImage(name)) {
				if (selected is CloudFile && selected.getEntry() != null) {
					opened = resolveCloudItem(selected)
				} else if (selected is NetworkFile) {
					opened = resolveLocalItem(selected)
				}
			}
			if (opened != null) {
				FileOpener.openFileWithChooser(opened, FileUtil.getMimeType(name), activity, false, sourceTag)
				NewUserFlow.trackNewUserFlow("Operate/OpenWith/success")
			} else {
				val service = Intent(activity, DownloadService::class.java)
				service.action = "com.filemamager.action_download_start"
				val transfers = ArrayList<TransferSummary.TransferItem>()
				if (selected is CloudFile && selected.getEntry() != null) {
					val a = selected.getEntry()!!
					val path = IoUtils.md5ShortHash(a.getFileId() + "-" + a.getModifiedTime()) + "/" + a.getName()
					service.putExtra("account", a.getAccount())
					transfers.add(TransferSummary.TransferItem(a.getFileId(), a.getSize(), path))
				} else if (selected is NetworkFile) {
					val path = IoUtils.md5ShortHash(selected.getAbsolutePath() + "-" + selected.lastModified()) + "/" + selected.getName()
					transfers.add(
						TransferSummary.TransferItem(
							selected.getAbsolutePath(),
							selected.length(),
							path
						)
					)
				}
				service.putExtra("code", DownloadService.OperationType.OPEN_WITH.ordinal)
				service.putParcelableArrayListExtra("fileList", transfers)
				activity.startService(service)
			}
		} else {
			val dot = FileUtil.getFileExtension(
				selected!!.getAbsolutePath()
			)
			FileOpener.openFileWithChooser(
				selected,
				FileUtil.getMimeType(selected.getAbsolutePath()),
				activity,
				"jar".equals(dot, true),
				sourceTag
			)
			NewUserFlow.trackNewUserFlow("Operate/OpenWith/success")
		}
		refreshHostActivity()
	}

	/**
	 * With a PIN set, the move starts at once. Otherwise SafeFolderActivity is opened with a
	 * pending-move flag under request 1002, and onActivityResult resumes on RESULT_OK.
	 */
	private fun showSafeFolderPrompt() {
		val ctx = activity ?: return
		val dlg = MultiOptionDialog(ctx)
			.setTitleRes(R.string.ly)
			.setMessage(getString(R.string.hu))
			.setPositiveNegativeButtons(getString(R.string.ls), getString(R.string.d1))
			.setListener(object : MultiOptionDialog.ActionListener() {
				override fun onPositiveClick(dialog: BaseDialog) {
					if (PinLockFragment.hasPin()) {
						this@CommonControlFragment.moveToSafeFolder()
					} else {
						SafeFolderActivity.setPendingMove(true)
						startActivityForResult(
							Intent(ctx, SafeFolderActivity::class.java),
							1002
						)
					}
					super.onPositiveClick(dialog)
				}
			})
		DlgUtils.show(dlg)
	}

	/**
	 * If the first item's path has a permission root, it stores -5, requests access and stops
	 * there. Otherwise it sends CopyService code 2 with the safe-folder target, as a foreground
	 * service on API 26 or higher, refreshes the current list and posts ExitEvent.
	 */
	private fun moveToSafeFolder(): Job {
		return launch {
			val items = selectedItems ?: return@launch
			val first = items.firstOrNull()
			if (first != null) {
				val handled = withContext(Dispatchers.IO) {
					val root = PermissionUI.getPermissionRoot(first.getAbsolutePath())
					if (root != null) {
						withContext(Dispatchers.Main) {
							pendingAction = -5
							controller?.requestPermission(root)
						}
						true
					} else {
						false
					}
				}
				if (handled) {
					return@launch
				}
			}
			NewUserFlow.trackNewUserFlow("Operate/movetosafefolder")
			val intent = Intent(context, CopyService::class.java)
				.putExtra("code", 2)
				.putExtra("path", FileUtil.safeFolderDir)
				.setAction("com.filemamager.action_copy_start")
			val paths = ArrayList<String>()
			for (item in items) {
				val p = item?.getAbsolutePath() ?: continue
				paths.add(p)
			}
			val pathList = ArrayList(paths)
			// More than 500 paths go through TaskQueue, and the intent then lacks the "list"
			// extra.
			if (pathList.size > 500) {
				TaskQueue.clear()
				TaskQueue.setPaths(pathList)
			} else {
				intent.putStringArrayListExtra("list", pathList)
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context?.startForegroundService(intent)
			} else {
				context?.startService(intent)
			}
			refreshCurrentFragment()
			EventBus.getDefault().post(ExitEvent())
		}
	}

	/**
	 * The paths are read on the calling thread before the IO coroutine, so the hide works on the
	 * selection at tap time.
	 */
	private fun hideSelected() {
		NewUserFlow.trackNewUserFlow("Operate/hide")
		val selectedPaths = selectedPaths
		launch(Dispatchers.IO) {
			doHideTask(selectedPaths)
		}
	}

	/**
	 * In a media folder, the current item is the target; otherwise it is the first selected path.
	 * GlobalScope keeps the toggle running after this fragment is gone.
	 */
	private fun handleSelectedPath() {
		val items = selectedPaths
		var selected: String? = null
		if (isMediaFolder && findCurrentItem() != null) {
			selected = findCurrentItem()!!.getAbsolutePath()
		} else if (items != null && items.size > 0) {
			selected = items[0]
		}
		if (!TextUtils.isEmpty(selected)) {
			val tag = selected!!
			GlobalScope.launch(Dispatchers.IO) {
				doFavoriteTask(this, tag)
			}
		}
		refreshHostActivity()
	}

	/**
	 * On API 26 or higher, this requests a pinned shortcut whose id is the item path, with a
	 * result broadcast. Older versions send the launcher install broadcast with duplicate set to
	 * false. Both open FileOpenActivity with the isDir and path extras.
	 */
	private fun addToHomeScreen() {
		NewUserFlow.trackNewUserFlow("Operate/addtohomescreen")
		val items = selectedItems
		if (items != null && items.size == 1) {
			val item = items[0]!!
			val isFolder = item.isDirectory
			val context = activity
			if (context != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					val shortcutManager = context.getSystemService(
						ShortcutManager::class.java
					)
					if (shortcutManager!!.isRequestPinShortcutSupported) {
						val intent = Intent(
							Intent.ACTION_MAIN,
							Uri.EMPTY,
							context,
							FileOpenActivity::class.java
						)
						// The shortcut id is the absolute path, so pinning the same path again
						// reuses that id.
						val shortcut = ShortcutInfo.Builder(context, item.getAbsolutePath())
							.setShortLabel(item.getName())
							.setIcon(
								Icon.createWithBitmap(
									DrawableBitmapUtils.drawResourceToBitmap(
										context,
										if (isFolder)
											ThemeManager.getFolderIconRes()
										else
											FileUtil.getIconResForItem(item)
									)
								)
							).setIntent(putItemExtras(intent, item))
							.build()
						val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							PendingIntent.FLAG_IMMUTABLE else 0

						val intents = PendingIntent.getBroadcast(
							context,
							0,
							shortcutManager.createShortcutResultIntent(shortcut),
							flags
						)
						shortcutManager.requestPinShortcut(shortcut, intents.intentSender)
					}
				} else {
					val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
					intent.putExtra("duplicate", false)
					intent.putExtra("android.intent.extra.shortcut.NAME", item.getName())
					val icon = DrawableBitmapUtils.drawResourceToBitmap(
						context,
						if (isFolder) R.drawable.ib else FileUtil.getIconResForItem(
							item
						)
					)
					intent.putExtra("android.intent.extra.shortcut.ICON", icon)
					val launcherIntent =
						Intent(Intent.ACTION_VIEW).setComponent(
							ComponentName(
								"files.fileexplorer.filemanager",
								FileOpenActivity::class.java.name
							)
						)
					launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
					intent.putExtra(
						"android.intent.extra.shortcut.INTENT",
						putItemExtras(launcherIntent, item)
					)
					context.sendBroadcast(intent)
				}
				ToastUtils2.show(R.string.sw)
				NewUserFlow.trackNewUserFlow("Operate/addtohomescreen/success")
			}
		}
		refreshHostActivity()
		EventBus.getDefault().post(ExitEvent())
	}

	/**
	 * More than one checked item, or, when there is no checked list, more than one selected item,
	 * starts a batch rename. Everything else renames the host's current item alone, even when one
	 * checked item exists.
	 */
	private fun renameSelected() {
		if (checkedItems != null) {
			val checked = checkedItems
			if (checked!!.size > 1) {
				performOnSelection()
				return
			}
		}
		if (checkedItems == null) {
			val items = selectedItems
			if ((if (items != null) items.size else 0) > 1) {
				performOnSelection()
				return
			}
		}
		val current = findCurrentItem()
		val activity = activity
		if (current != null && activity != null) {
			RenameUtils.rename(activity, current, this)
		}
	}

	/**
	 * Opens FileExploreActivity at the directory of the first selected path and exits selection.
	 * Nothing happens for an empty selection.
	 */
	private fun openFileLocation() {
		val ctx = activity ?: return
		val paths = selectedPaths
		if (paths != null && paths.size > 0) {
			val dir = com.blankj.utilcode.util.FileUtils.getDirName(paths[0])
			val intent = Intent(ctx, FileExploreActivity::class.java)
			intent.putExtra("path", dir)
			ctx.startActivity(intent)
			refreshHostActivity()
		}
	}

	/**
	 * Hosts other than FileListHost report page type 1.
	 */
	private fun getPageType(): Int {
		val activity = activity
		return if (activity is FileListHost) {
			activity.getPageType()
		} else 1
	}

	private fun isFromAnalyze(): Boolean {
		val activity = activity ?: return false
		return if (activity is SortedActivity) {
			activity.intent.getBooleanExtra("isFromAnalyze", false)
		} else false
	}

	/**
	 * Matches the same three substrings as getMediaFolderType, but only as a yes/no test.
	 */
	private val isMediaFolder: Boolean
		get() = !sourceTag.isNullOrEmpty() && (sourceTag!!.contains("VideoFolderFragment") || sourceTag!!.contains(
			"AudioFolderFragment"
		) || sourceTag!!.contains("ImageFolderFragment"))

	/**
	 * Computes permission roots on IO and prefers one that prefixes every path, otherwise the
	 * first found. If there is any root, it stores -3 or -7 and requests access;
	 * onPermissionGranted then calls back here. With no root, it goes to startCopyOrMove as a cut.
	 */
	private fun showMoveDialog(setResultPath: Boolean) {
		launch {
			val paths = selectedPaths?.toList()
			if (paths == null || paths.isEmpty()) return@launch
			var permissionRoot: String? = null
			var needPermission = false
			var roots: Set<String>? = null
			val targetTree: String? = withContext(Dispatchers.IO) {
				val found = toUniqueSet(paths)
				roots = found
				permissionRoot = found.firstOrNull { allStartWith(it, paths) } ?: found.firstOrNull()
				needPermission = permissionRoot != null
				permissionRoot
			}
			if (targetTree != null) {
				pendingAction = if (setResultPath) -3 else -7
				controller?.requestPermission(targetTree)
				return@launch
			}
			startCopyOrMove(true, setResultPath)
		}
	}

	/**
	 * Lists every failed path on its own line and makes the text scroll when there are more than
	 * 10.
	 */
	private fun showBatchFailDialog(items: List<FileItem>?) {
		if (items != null) {
			val activity = activity
			if (activity != null) {
				val contentView = LayoutInflater.from(activity).inflate(R.layout.cl, null, false)
				val pathsView = contentView.findViewById<TextView>(R.id.ll)
				val paths = items.map { it.getAbsolutePath() }
				pathsView.text = TextUtils.join("\n", paths)
				if (items.size > 10) {
					pathsView.movementMethod = ScrollingMovementMethod.getInstance()
				}
				DlgUtils.show(
					MultiOptionDialog(activity).setTitleRes(R.string.qm).setCustomView(contentView)
						.setPositiveButton(getString(R.string.o8))
				)
			}
		}
	}

	/**
	 * Follows openWith's split: remote media gets the cache-server URL, other remote files are
	 * downloaded with OPEN_AS, and local items go straight to the open-as dialog. It returns early
	 * while the activity is finishing or destroyed.
	 */
	private fun openAs() {
		NewUserFlow.trackNewUserFlow("Operate/openas")
		val items = selectedItems
		if (items == null || items.isEmpty()) return
		val item = items[0]
		val activity = activity
		if (activity == null) return
		if (activity.isDestroyed || activity.isFinishing) return
		if (item is CloudFile || item is NetworkFile) {
			val name = item!!.getName()
			var opened: FileItem? = null
			if (FileUtil.isVideo(name) || FileUtil.isAudio(name) || FileUtil.isImage(name)) {
				if (item is CloudFile && item.getEntry() != null) {
					opened = resolveCloudItem(item)
				} else if (item is NetworkFile) {
					opened = resolveLocalItem(item)
				}
			}
			if (opened != null) {
				FileOpener.showOpenAsDialog(activity, opened, sourceTag)
			} else {
				val service = Intent(activity, DownloadService::class.java)
				service.action = "com.filemamager.action_download_start"
				val list = ArrayList<TransferSummary.TransferItem>()
				if (item is CloudFile && item.getEntry() != null) {
					val a = item.getEntry()!!
					val subFolder = IoUtils.md5ShortHash(a.getFileId() + "-" + a.getModifiedTime()) + "/" + a.getName()
					service.putExtra("account", a.getAccount())
					list.add(TransferSummary.TransferItem(a.getFileId(), a.getSize(), subFolder))
				} else if (item is NetworkFile) {
					val subFolder = IoUtils.md5ShortHash(item.getAbsolutePath() + "-" + item.lastModified()) + "/" + item.getName()
					list.add(
						TransferSummary.TransferItem(
							item.getAbsolutePath(), item.length(), subFolder
						)
					)
				}
				service.putExtra("code", DownloadService.OperationType.OPEN_AS.ordinal)
				service.putParcelableArrayListExtra("fileList", list)
				activity.startService(service)
			}
		} else {
			FileOpener.showOpenAsDialog(this.activity, item, sourceTag)
		}
	}

	/**
	 * Nulls are filtered out only when the context is a SearchActivity. One item shows single
	 * properties with the source tag, and more than one shows the combined view.
	 */
	private fun openProperties() {
		launch {
			NewUserFlow.trackNewUserFlow("Operate/Properties")
			val ctx = context ?: return@launch
			var items = selectedItems
			if (items == null || items.isEmpty()) return@launch
			if (ctx is SearchActivity) {
				val current = items
				items = withContext(Dispatchers.IO) { current.filterNotNull() }
			}
			if (items.size == 1) {
				DlgUtils.showSingleProperty(
					ctx,
					items[0],
					sourceTag
				)
			} else {
				DlgUtils.showMultiProperties(ctx, items)
			}
		}
	}

	/**
	 * Both dividers are reset to gone first. In direct mode, outside special mode, the direct
	 * labels and icons are used, and each divider comes back until its "shown" flag is stored by
	 * the first direct copy or move.
	 */
	private fun updateActionButtons() {
		binding!!.dividerOne.visibility = View.GONE
		binding!!.dividerThree.visibility = View.GONE
		if (!AppSettings.isUseDirectCopyMove() || isSpecialMode()) {
			binding!!.titleOne.setText(R.string.ey)
			binding!!.iconOne.setImageResource(R.drawable.hx)
			binding!!.titleTwo.setText(R.string.lv)
			binding!!.iconThree.setImageResource(R.drawable.ix)
		} else {
			binding!!.titleOne.setText(R.string.eq)
			binding!!.iconOne.setImageResource(R.drawable.hu)
			binding!!.titleTwo.setText(R.string.f7)
			binding!!.iconThree.setImageResource(R.drawable.i0)
			if (!PrefStore.getBoolean2("is_shown_direct_copy", false)) {
				binding!!.dividerOne.visibility = View.VISIBLE
			}
			if (!PrefStore.getBoolean2("is_shown_direct_move", false)) {
				binding!!.dividerThree.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * The recycle option needs recyclable files, no analyze entry and no special mode. The file is
	 * recycled when that holds and the checkbox is unchecked. The message is chosen in order:
	 * network, cloud, recyclable, plain.
	 */
	private fun showDeleteConfirm() {
		val items = selectedItems
		if (items == null) {
			return
		}
		val selectedItems = items.filterNotNull()
		val ctx = activity ?: return
		if (selectedItems.isEmpty()) return
		val contentView = LayoutInflater.from(ctx)
			.inflate(R.layout.bf, null, false)
		val first = selectedItems[0]
		val isCloud = first is CloudFile
		val isNetwork = first is NetworkFile
		val useRecycleBin = RecycleBin.getInstance().isRecyclable(FileUtils.toFiles(selectedItems)) && !isFromAnalyze()
		val checkboxRecycle = contentView.findViewById<CheckBox>(R.id.checkbox)
		checkboxRecycle.visibility = if (useRecycleBin && !isSpecialMode()) View.VISIBLE else View.GONE
		val hidePanel = contentView.findViewById<TextView>(R.id.je)
		val messageRes = if (isNetwork) {
			R.string.fd
		} else if (isCloud) {
			R.string.fb
		} else if (useRecycleBin && !isSpecialMode()) {
			R.string.lw
		} else {
			R.string.fc
		}
		val dlg = MultiOptionDialog(ctx)
			.setTitleRes(R.string.f9)
			.setMessage(ctx.getString(messageRes))
			.setPositiveNegativeButtons(ctx.getString(R.string.f9), ctx.getString(R.string.d1))
			.setListener(object : MultiOptionDialog.ActionListener() {
				override fun onPositiveClick(dialog: BaseDialog) {
					// toRecycle reads the checkbox at confirm time, so toggling it changes the
					// outcome right up to the tap.
					val toRecycle = useRecycleBin && !isSpecialMode() && !checkboxRecycle.isChecked
					val paths = ArrayList(selectedItems.map { it.getAbsolutePath() })
					val service = Intent(ctx, TaskService::class.java)
					service.action = "com.filemamager.action_start"
					// More than 500 paths go through TaskQueue. Both branches send code 3 with the
					// recycle flag.
					if (paths.size > 500) {
						TaskQueue.clear()
						TaskQueue.setPaths(paths)
					} else {
						service.putStringArrayListExtra("list", paths)
					}
					service.putExtra("code", 3)
					service.putExtra("recycle", toRecycle)
					ctx.startService(service)
					refreshHostActivity()
					super.onPositiveClick(dialog)
				}
			})

		// The hint for normal local deletes appears only when the recycle bin cannot be used.
		// Special, cloud, network and analyze deletes always get the other hint.
		if (!isSpecialMode() && !isCloud && !isNetwork && !isFromAnalyze()) {
			if (!useRecycleBin) {
				dlg.setHint(ctx.getString(R.string.gz))
			}
		} else {
			dlg.setHint(ctx.getString(R.string.hp))
		}
		if (checkboxRecycle.visibility == View.VISIBLE || first is LocalFile
			|| first is UriDocumentFile) {
			dlg.setCustomView(contentView)
		}
		if (context != null && isAlive()) {
			DlgUtils.showSafely(dlg)
			if (checkboxRecycle.visibility == View.VISIBLE) {
				checkboxRecycle.setOnCheckedChangeListener { _, isChecked ->
					if (context != null && isAlive()) {
						dlg.setMessage(
							getString(if (isChecked) R.string.fc else R.string.lw)
						)
					}
				}
				// The initial checkbox state comes from AppSettings.isUseAudio, and it is set
				// after the listener, so the message updates to match right away.
				checkboxRecycle.isChecked = !AppSettings.isUseAudio()
			}
			if (first is LocalFile || first is UriDocumentFile) {
				hidePanel.visibility = View.VISIBLE
				// The total size is summed on IO and shown in hidePanel for local and document
				// items only.
				launch(Dispatchers.IO) {
					var total = 0L
					for (item in selectedItems) {
						total += item.length()
					}
					val sizeText = Formatter.formatFileSize(ctx, total)
					withContext(Dispatchers.Main) {
						hidePanel.text = sizeText
					}
				}
			}
		}
	}

	/**
	 * Returns true only when every item is a LocalFile, not when every item is a folder. An empty
	 * list gives true and null gives false.
	 */
	private fun allAreFolders(items: List<FileItem?>?): Boolean {
		if (items != null) {
			for (item in items) {
				if (item !is LocalFile) {
					return false
				}
			}
			return true
		}
		return false
	}

	/**
	 * A plain string prefix test: "/a" matches "/ab/x". An empty candidate list gives true and a
	 * null path gives false.
	 */
	private fun allStartWith(path: String?, candidates: List<String>): Boolean {
		if (path == null) return false
		for (candidate in candidates) {
			if (!candidate.startsWith(path)) {
				return false
			}
		}
		return true
	}
	companion object {
		/**
		 * A pin time above 0 means already pinned, so it unpins; otherwise it pins. Each branch
		 * reports its own click label.
		 */
		private fun togglePinToTop(path: String, host: CommonControlFragment) {
			if (PinToTopStore.getInstance().getPinTime(path) > 0) {
				VoteManager.trackSourceClick(host.sourceTag, "Unpinfromtop")
				PinToTopStore.getInstance().unpin(path)
			} else {
				VoteManager.trackSourceClick(host.sourceTag, "Pintotop")
				PinToTopStore.getInstance().pin(path)
			}
		}
	}


    /**
     * Toggles the favourite for the path under the current media category: a favour time above 0
     * removes it, otherwise it adds it with the directory flag read from disk. ExitEvent is posted
     * from the calling thread, and the matching toast runs on Main through the given scope.
     */
    private suspend fun doFavoriteTask(
        coroutineScope: CoroutineScope,
        selectedFilePath: String,
    ) {
        NewUserFlow.trackNewUserFlow("Operate/Favorite")
        val isAdd = withContext(Dispatchers.IO) {
            val favoriteDb = FavoriteDb.getInstance()
            val mediaFolderType = getMediaFolderType()
            val favorTime = favoriteDb.getFavorTime(selectedFilePath, mediaFolderType)
            return@withContext if (favorTime > 0L) {
                val sourceTag = sourceTag
                VoteManager.trackSourceClick(sourceTag, "Unfavorite")
                FavoriteDb.getInstance().removeFavorite(selectedFilePath, mediaFolderType)
                false
            } else {
                val sourceTag = sourceTag
                VoteManager.trackSourceClick(sourceTag, "Favorite")
                val file = File(selectedFilePath)
                FavoriteDb.getInstance().add(selectedFilePath, file.isDirectory, mediaFolderType)
                true
            }
        }
        EventBus.getDefault().post(ExitEvent())
        coroutineScope.launch(Dispatchers.Main) {
            if (isAdd) {
                ToastUtils2.show(R.string.hb)
            } else {
                ToastUtils2.show(R.string.hd)
            }
        }
    }

    /**
     * Writes the hidden paths on the caller's thread, then switches to Main for the toast. The
     * explanation dialog appears only on the very first hide. It also refreshes the first path's
     * grandparent: /s/A/b.txt refreshes /s.
     */
    private suspend fun doHideTask(
        hidePathList: ArrayList<String>?,
    ) {
        val hideDb = HideDb.getInstance()
        hideDb.hidePaths(hidePathList)
        val isFirstHide = PrefStore.getBoolean2("is_first_hide", true)
        if (isFirstHide) {
            PrefStore.putBoolean2("is_first_hide", false)
        }
        withContext(Dispatchers.Main) {
            val context = this@CommonControlFragment.context ?: return@withContext
            ToastUtils2.show(R.string.it)
            // The first-hide flag is already stored as false above, so a fragment that is not
            // alive here never shows the dialog.
            if (isFirstHide && isAlive) {
                val multiOptionDialog = MultiOptionDialog(context)
                val showDialogMessage = context.getString(R.string.i2, context.getString(R.string.`is`))
                multiOptionDialog.setMessage(showDialogMessage)
                    .setPositiveButton(context.getString(R.string.o8))
                    .show()
            }
            refreshHostActivity()
            if (hidePathList != null && hidePathList.size > 0) {
                val localFile = LocalFile(hidePathList[0])
                if (localFile.getParentFile() != null) {
                    val parentParentFile = localFile.getParentFile().getParentFile()
                    if (parentParentFile != null) {
                        val refreshEvent = RefreshEvent()
                        refreshEvent.action = RefreshEvent.EventAction.REFRESH
                        refreshEvent.path = parentParentFile.getAbsolutePath()
                        EventBus.getDefault().post(refreshEvent)
                    }
                }
            }
        }
    }

    // Returns true when access to the removable storage still has to be granted first.
    private suspend fun CoroutineScope.moveSafeCheckTask(file: FileItem): Boolean {
        // Only below API 30, and only for paths under removable storage. A persisted grant returns
        // false; without one it stores -5, shows the explanation on Main and returns true.
        if (Build.VERSION.SDK_INT < 30) {
            val underRemovableStorage = StorageUtils.isUnderRemovableStorage(file.getAbsolutePath())
            if (underRemovableStorage) {
                val uriFromFilePath = PermissionUI.uriFromPath(file.getAbsolutePath())
                val persisted =
                    FileOps.isPersisted(FileOps.resolvePath(uriFromFilePath))
                if (persisted) {
                    return false
                } else {
                    launch(Dispatchers.Main) {
                        pendingAction = -5
                        val controller = controller
                        controller!!.showExplanation(file.getAbsolutePath())
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sets single to false when any selected item is a storage root. selectedItem is checked only
     * when the list is null, and single is never set back to true.
     */
    private fun selectionChangedTask(
        selectedItems: List<FileItem?>?,
        selectedItem: FileItem?,
        single: Ref.BooleanRef,
    ) {
        selectedItems?.let { items ->
            if (items.filterNotNull().any {
                    StorageUtils.isStorageRoot(it.getAbsolutePath())
                }) {
                single.element = false
            }
        } ?: selectedItem?.let { item ->
            if (StorageUtils.isStorageRoot(item.getAbsolutePath())) {
                single.element = false
            }
        }
    }

    /**
     * Sorts a copy with PathLengthComparator, then walks it, keeping directories as it meets them.
     * An entry is dropped only if a directory earlier in the sorted order equals it or is a prefix
     * of it.
     */
    private fun sortFilesTask(
        selectedItems: List<FileItem?>,
    ): List<FileItem?> {
        val items = selectedItems.toMutableList()
        items.sortWith(FileUtils.PathLengthComparator())
        val selectedDir = ArrayList<String>()
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next()
            // Drop entries that lie inside a directory already kept, so only
            // the top-level selected entries remain.
            val any = selectedDir.any {
                val path = file?.getAbsolutePath()
                // Appending '/' after trimming keeps siblings apart: with /a/b kept, /a/b/c is
                // removed but /a/bc stays.
                path != null && (path == it || path.startsWith(it.trimEnd('/') + "/"))
            }
            any.let {
                if (it) {
                    iterator.remove()
                    return@let
                }
                if (file != null && file.isDirectory()) {
                    selectedDir.add(file.getAbsolutePath())
                    return@let
                }
            }
        }
        return items
    }
}
