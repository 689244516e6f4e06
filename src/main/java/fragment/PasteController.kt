/*
 * Drives the paste (copy or move) and new-folder actions from a bottom bar inside the host
 * browsing activity. The host sets the mode, the source paths and the paste-mode flag before the
 * view is built. initViews wires the buttons, creates the PermissionUI helper and registers for
 * EventBus and refresh callbacks, and onDestroyView undoes all of these. A paste checks write
 * access on the target and, for moves below API 30, a persisted grant on the source volume. It
 * then hands the job to CopyService through intent extras or the shared TaskQueue and removes the
 * bar. pendingAction records which flow to resume after PermissionUI reports a granted URI.
 */
package fragment

import analytics2.Analytics
import android.accounts.Account
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.archive.ArchiveEntry
import app.binding.ItemRowBinding
import app.cloud.CloudStorage
import app.dialog.DelayedProgressDialog
import app.dialog.PermissionUI
import app.dialog.SizedDialog
import app.dialog.ZipHelper
import app.dialog2.MultiOptionDialog
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import app.res.ActionListener
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SearchActivity
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.func.cloud.CloudExploreActivity
import filemanger.manager.iostudio.manager.service.CopyService
import format2.ToastUtils2
import kotlin.Triple
import event.CopyStateEvent
import event.PathEvent
import event.RefreshEvent2
import event.ReloadEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import task.TaskQueue
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.util.CommonUtils
import app.util.DlgUtils
import app.util.FileUtil
import app.util.FileUtils
import app.util.NetworkUtils
import app.util.FileOps
import app.util.StorageUtils
import java.io.File
import java.util.regex.Pattern

/**
 * Acts as its own click listener, PermissionUI result listener and host ActionListener, so all
 * three kinds of callback arrive at the methods below.
 */
class PasteController : ScopedToolbarFragment(), View.OnClickListener, PermissionUI.ResultListener,
    ActionListener {
    /**
     * When true, this flag selects the paste-mode analytics labels and the header icon and text.
     * It also makes cancelling post RefreshEvent2(1) instead of finishing the activity.
     */
    private var inPasteMode: Boolean = false
    /**
     * 获取粘贴模式（复制或移动）
     */
    /**
     * 设置粘贴模式（复制或移动）
     */
    var pasteMode: Int = 0
    /**
     * Source paths to copy or move. A null or empty list is passed to the service as it is. More
     * than 500 entries go through TaskQueue instead of the intent extras.
     */
    private var selectedPaths: ArrayList<String>? = null
    /**
     * Created in initViews. Every later use dereferences it with !!, so permission flows must
     * start only after the view is built.
     */
    private var navigator: PermissionUI? = null
    /**
     * Tells onPermissionGranted which step to resume. noAction reruns showPaste, dialogAction
     * resumes the folder creation held in pasteTask, and 0 means nothing is pending.
     */
    private var pendingAction: Int = 0
    private val noAction: Int = -1
    /**
     * Also serves as the result code that the FileCreator callback compares against in
     * onConflictResolved.
     */
    private val dialogAction: Int = -2
    /**
     * Replaced with a fresh FileCreator each time the new-folder dialog opens. onPermissionGranted
     * reads the pair back from whichever creator is current.
     */
    private var pasteTask: FileCreator? = null
    private var newFolderButton: View? = null
    private var pasteButton: View? = null
    /**
     * Built on first access only. It is null when neither the fragment nor the application has a
     * FragmentActivity at that moment, and lazy keeps that null, so makeDirectory then shows no
     * progress.
     */
    private val fileOperator: DelayedProgressDialog? by lazy { createOperator(this) }

    fun isPasteMode(): Boolean {
        return inPasteMode
    }

    /**
     * 设置是否处于粘贴模式
     */
    fun setInPasteMode(inPasteMode: Boolean) {
        this.inPasteMode = inPasteMode
    }

    /**
     * 设置被复制或移动的文件列表
     */
    fun setSelectedPaths(selectedPaths: ArrayList<String>?) {
        this.selectedPaths = selectedPaths
    }

    /**
     * In paste mode, mode 2 selects the first icon and label pair and any other mode selects the
     * second. Outside paste mode the header keeps its layout defaults.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.inPasteMode) {
            if (this.pasteMode == 2) {
                getBinding().iconView.setImageResource(R.drawable.j8)
                getBinding().textView.setText(R.string.op)
            } else {
                getBinding().iconView.setImageResource(R.drawable.hv)
                getBinding().textView.setText(R.string.ew)
            }
        }
    }

    override fun getLayoutId(): Int =
        R.layout.d0

    /**
     * Called from onCreateView, so the buttons are found and wired before onViewCreated runs. Each
     * lookup tolerates a missing view. The EventBus registration here is balanced by the
     * unregister in onDestroyView.
     */
    override fun initViews(view: View) {
        val upBtn: View? = view.findViewById(R.id.v9)
        this.pasteButton = upBtn
        if (upBtn != null) {
            upBtn.setOnClickListener(this)
        }
        val downBtn: View? = view.findViewById(R.id.tr)
        this.newFolderButton = downBtn
        if (downBtn != null) {
            downBtn.setOnClickListener(this)
        }
        view.findViewById<View>(R.id.g0)?.setOnClickListener(this)
        this.navigator = PermissionUI(this)
        this.navigator!!.listener = this
        val act = activity
        if (act is FileExploreActivity) {
            act.addRefreshListener(this)
        }
        EventBus.getDefault().register(this)
    }

    override fun onPermissionFailed() {
        ToastUtils2.show(R.string.oo)
    }

    /**
     * When TaskQueue already holds queued paths, the paste button goes through pasteSelection and
     * the explore fragment's helper instead of starting the copy service directly.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.v9) {
            if (TaskQueue.hasPendingTasks()) {
                pasteSelection()
            } else {
                showPaste()
            }
        } else if (id == R.id.tr) {
            this.showNewFolderDialog()
        } else if (id == R.id.g0) {
            this.cancelPaste()
        }
    }

    /**
     * A null event throws on the !!. When both flags are set, closing wins over refreshing the
     * buttons.
     */
    @Subscribe
    fun onDirectCopyMove(event: RefreshEvent2?) {
        if (event!!.isClosePaste) {
            this.closePaste()
        } else if (event.isRefreshButtons) {
            this.updateActionButtons()
        }
    }

    /**
     * Results without data are not forwarded, so PermissionUI never receives a picker result that
     * carries no intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            this.navigator!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * pendingAction is reset to 0, so a second grant does nothing. In the dialog flow the stored
     * pair is used once and then cleared. If no pair was stored, nothing is created.
     */
    override fun onPermissionGranted(uri: Uri) {
        if (this.pendingAction == this.noAction) {
            this.showPaste()
            this.pendingAction = 0
        } else if (this.pendingAction == this.dialogAction) {
            this.pendingAction = 0
            val pair = pasteTask!!.pair
            if (pair != null) {
                pasteTask!!.startCreate(pair.first, pair.second)
                pasteTask!!.setPair(null)
            }
        }
    }

    /**
     * Undoes the registrations from initViews and drops the binding. After this, getBinding throws
     * until onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val act = activity
        if (act is FileExploreActivity) {
            act.removeRefreshListener(this)
        }
        EventBus.getDefault().unregister(this)
        this.binding = null
    }

    private var binding: ItemRowBinding? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.binding = ItemRowBinding.inflate(inflater, container, false)
        initViews(getBinding().root)

        return getBinding().root
    }

    /**
     * Throws when called before onCreateView or after onDestroyView, because binding is null then.
     */
    private fun getBinding(): ItemRowBinding {
        return binding!!
    }

    /**
     * Runs on the fragment's coroutine scope. Only the storage checks are moved to Dispatchers.IO;
     * the service start and the events run on the launching dispatcher. The analytics event is
     * recorded before any check, so it is sent even when the paste stops early.
     */
    private fun showPaste(): Job {
        return launch {
            if (this@PasteController.isPasteMode()) {
                if (this@PasteController.pasteMode == 2) {
                    Analytics.trackEvent("CutRate", "CutPaste")
                } else {
                    Analytics.trackEvent("CopyhereRate", "CopyherePaste")
                }
            } else {
                if (this@PasteController.pasteMode == 2) {
                    Analytics.trackEvent("MoveRate", "MovePaste")
                } else {
                    Analytics.trackEvent("CopyRate", "CopyPaste")
                }
            }


            val targetPath = this@PasteController.getCurrentPath()
            // With no current path, for example in MainActivity or SearchActivity, the paste stops
            // here and nothing is posted.
            if (targetPath == null) {
                return@launch
            }
            val isValid =
                withContext(Dispatchers.IO) { StorageUtils.isWritablePath(targetPath) }
            // A non-writable target stores noAction and asks for access. Once access is granted,
            // onPermissionGranted calls showPaste again from the top.
            if (!isValid) {
                this@PasteController.pendingAction = this@PasteController.noAction
                navigator!!.showExplanation(targetPath)
                return@launch
            }

            // Only a move needs its source checked, and only the first selected path is examined.
            // For example, moving ["/storage/X/a", "/sdcard/b"] checks only "/storage/X/a".
            val requiredPath: String? =
                if (this@PasteController.pasteMode == 2 && selectedPaths != null && selectedPaths!!.isNotEmpty()) selectedPaths!![0] else null

            // 移动时源路径需要已授权的存储访问权限
            if (requiredPath != null && Build.VERSION.SDK_INT < 30 && !requiredPath.contains("*")
                && !NetworkUtils.isSmbOrFtpPath(requiredPath)
                && (StorageUtils.isUnderRemovableStorage(requiredPath) || StorageUtils.isPrimaryVolumePath(
                    UriDocumentFile(requiredPath)
                ))
            ) {
                // The condition skips API 30 and above, cloud paths containing "*" and SMB/FTP
                // paths. For removable or primary-volume sources, the volume root is resolved to
                // its stored grant URI, and a grant that is not persisted sends the user to
                // PermissionUI.
                val savedUriString = withContext(Dispatchers.IO) {
                    FileOps.resolvePath(
                        PermissionUI.findStorageVolumePath(
                            requiredPath
                        )
                    )
                }
                if (!FileOps.isPersisted(savedUriString)) {
                    this@PasteController.pendingAction = this@PasteController.noAction
                    navigator!!.showExplanation(requiredPath)
                    return@launch
                }
            }

            // The service receives the mode as "code" and the target as "path", together with this
            // action.
            val serviceAction = "com.filemamager.action_copy_start"
            val serviceIntent: Intent = Intent(
                getContext(),
                CopyService::class.java
            )
                .putExtra("code", this@PasteController.pasteMode)
                .putExtra("path", targetPath).setAction(serviceAction)
            // Above 500 paths, any earlier queue is cleared and the list is queued instead of
            // being attached. For example, 501 paths leave the intent without a "list" extra. The
            // queue mode is set only in paste mode.
            if (this@PasteController.selectedPaths != null && this@PasteController.selectedPaths!!
                    .size > 500
            ) {
                TaskQueue.clearTasks()
                TaskQueue.enqueueAll(this@PasteController.selectedPaths)
                if (this@PasteController.isPasteMode()) {
                    TaskQueue.setMode(this@PasteController.pasteMode)
                }
            } else {
                serviceIntent.putStringArrayListExtra("list", this@PasteController.selectedPaths)
            }
            // Uses startForegroundService on API 26 and later and startService before that. Either
            // call is skipped if the fragment has no context.
            if (Build.VERSION.SDK_INT >= 26) {
                getContext()?.startForegroundService(serviceIntent)
            } else {
                getContext()?.startService(serviceIntent)
            }
            // The copy-started event is posted and the bar removed before the paste-mode refresh
            // event is posted, so subscribers see the copy start first.
            EventBus.getDefault().post(CopyStateEvent(true))
            this@PasteController.closePaste()
            if (this@PasteController.isPasteMode()) {
                EventBus.getDefault().post(RefreshEvent2(1))
            }
        }
    }

    /**
     * 返回普通状态，并发出取消粘贴通知
     */
    private fun cancelPaste() {
        // Posts a cancelled CopyStateEvent and empties TaskQueue, so queued paths from a large
        // selection are dropped. In paste mode RefreshEvent2(1) is posted; otherwise the host
        // activity is finished.
        val event = CopyStateEvent()
        event.isCancelled = true
        EventBus.getDefault().post(event)
        TaskQueue.clearTasks()
        if (this.inPasteMode) {
            EventBus.getDefault().post(RefreshEvent2(1))
        } else {
            val activity = this.activity
            if (activity != null) {
                activity.finish()
            }
        }
    }

    /**
     * Opens a newly created folder in the explorer, choosing the route by item kind. Local files
     * open by absolute path, scoped-storage URIs by the current path plus the name, SMB/FTP paths
     * through the file fragment, and anything else through pushAndShowUsb. Hosts other than
     * FileExploreActivity are ignored.
     */
    private fun pasteIntoExplorer(item: FileItem) {
        val act = this.activity
        if (act is FileExploreActivity) {
            if (item is LocalFile) {
                act.replaceWithExplore(item.getAbsolutePath2())
            } else if (FileUtil.isScopedStorageUri(item.getAbsolutePath2())) {
                act.replaceWithExplore(act.getCurrentPath() + "/" + item.getName())
            } else {
                if (NetworkUtils.isSmbOrFtpPath(item.getAbsolutePath2())) {
                    act.replaceWithFileFragment(item.getAbsolutePath2())
                } else {
                    act.pushAndShowUsb(item)
                }
            }
        }
    }

    /**
     * Resets the activity intent's "code" extra to 0. It then removes the fragment tagged "paste",
     * or this fragment when no fragment has that tag.
     */
    private fun closePaste() {
        val activity: Activity? = this.activity
        if (activity != null) {
            val intent = activity.getIntent()
            if (intent != null) {
                intent.putExtra("code", 0)
            }
        }

        val activity2 = this.activity
        if (activity2 != null) {
            val fragmentManager = activity2.supportFragmentManager
            if (fragmentManager != null) {
                var target: Fragment? = fragmentManager.findFragmentByTag("paste")
                if (target == null) {
                    target = this
                }
                fragmentManager.beginTransaction().remove(target).commit()
            }
        }
    }

    /**
     * 显示新建文件夹对话框
     */
    private fun showNewFolderDialog() {
        // A new creator is made for every dialog. Its callback either opens the created folder or
        // handles a failure.
        this.pasteTask = FileCreator()
        pasteTask!!.setCallback(object : ConflictListener {
            private fun openCreated(item: FileItem) {
                pasteIntoExplorer(item)
                ToastUtils2.show(R.string.i4)
            }

            // The navigation and toast are sent to the main thread, while ReloadEvent is posted
            // from whatever thread the creator calls back on.
            override fun onConflictSkipped(source: FileItem?, dest: FileItem) {
                MyApplication.getInstance().runOnMainThread {
                    openCreated(
                        dest
                    )
                }
                EventBus.getDefault().post(ReloadEvent())
            }

            // A code equal to dialogAction means storage access is needed. The target is shown to
            // PermissionUI and the pair saved, so onPermissionGranted can pass it to startCreate.
            // Any other code only shows a failure toast.
            override fun onConflictResolved(source: FileItem?, target: FileItem?, i: Int) {
                if (i == dialogAction) {
                    if (target != null) {
                        val permissionUI = navigator
                        permissionUI!!.showExplanation(target.getAbsolutePath2())
                        pendingAction = dialogAction
                        pasteTask!!.setPair(FileCreator.ItemPair(source, target))
                    }
                } else {
                    ToastUtils2.show(R.string.f1)
                }
            }
        })

        // A detached fragment shows no dialog, even though pasteTask has already been replaced
        // above.
        val ctx = getContext() ?: return
        val v = LayoutInflater.from(ctx).inflate(R.layout.hd, null, false)
        val e2 = v.findViewById<EditText>(R.id.y0)!!
        val tv = v.findViewById<TextView?>(R.id.le)
        var dlg: MultiOptionDialog = MultiOptionDialog(ctx).setTitleRes(R.string.f0)
            .setCustomView(v)
            .setPositiveNegativeButtons(
                DlgUtils.getStringRes(R.string.f0),
                DlgUtils.getStringRes(R.string.d1)
            ).setListener(object : MultiOptionDialog.ActionListener() {
                // Names are trimmed only when the current path is not the primary storage path. If
                // a file with that name already exists, the method returns and the dialog stays
                // open. A cloud path starts makeDirectory and leaves item null.
                override fun onPositiveClick(dialog: SizedDialog) {
                    val str = e2.getText()?.toString()
                    val currentPath = getCurrentPath()
                    if (currentPath == null || str == null) return
                    
                    var name = str
                    if (!StorageUtils.isPrimaryPath(currentPath)) {
                        name = str.trim { it <= ' ' }
                    }
                    
                    val fileUri: File = File(currentPath, name)
                    if (fileUri.exists()) {
                        return
                    }
                    var item: FileItem? = null
                    // Path kinds are tested in this order: cloud paths containing "*", restricted
                    // Android folders through a document URI, content URIs given a display name,
                    // SMB/FTP paths, and finally plain local files.
                    if (currentPath.contains("*")) {
                        val result = CloudFile.splitCloudPath(currentPath)
                        if (result?.first == null) {
                            return
                        }
                        this@PasteController.makeDirectory(result, name)
                    } else if (FileUtil.isRestrictedAndroidDir(currentPath)) {
                        val uri: Uri =
                            FileUtil.getDocumentUri(currentPath + "/" + name)
                        item = UriDocumentFile(uri)
                    } else if (currentPath.startsWith("content://")) {
                        item = UriDocumentFile(currentPath)
                        item.setDisplayName(name)
                    } else {
                        if (NetworkUtils.isSmbOrFtpPath(currentPath)) {
                            item = NetworkFile.companion.fromPath("$currentPath/$name")
                        } else {
                            item = LocalFile(File("$currentPath/", name))
                        }
                    }
                    dialog.dismiss()
                    pasteTask!!.startCreate(null, item)
                }
            })
        // The keyboard is hidden when the dialog is dismissed. It is shown 200 ms after the field
        // takes focus, once the dialog is on screen.
        dlg.setOnDismissListener { di: DialogInterface? -> hideKeyboard(e2, di) }
        dlg.show()
        e2.requestFocus()
        e2.postDelayed({ showKeyboard(e2) }, 200)
        // The positive button starts disabled. The text watcher enables it for any non-empty text,
        // and the keyboard's Done action clicks it through onEditorAction.
        val positiveButton = dlg.getPositiveButton()
        e2.setOnEditorActionListener(TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            onEditorAction(
                positiveButton,
                v,
                actionId,
                event
            )
        })
        if (positiveButton != null) {
            positiveButton.setEnabled(false)
        }
        e2.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    if (positiveButton != null) {
                        positiveButton.setEnabled(!TextUtils.isEmpty(s))
                    }
                    // Every edit reruns the name check, and each check launches a separate job.
                    this@PasteController.checkFileName(s.toString(), tv!!, getCurrentPath())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
    }

    /**
     * 在远程服务器上创建目录
     */
    private fun makeDirectory(
        info: Triple<out Account, String, String>,
        name: String
    ): Job {
        // Shows the delayed progress dialog, gets a storage for the account, and creates the
        // folder on IO. An exception is logged, passed to storage.onError and turned into an empty
        // string, which ends the job the same way a missing storage does.
        return launch {
            fileOperator?.scheduleShow()
            val storage = CloudStorage.getFactory().createStorage(info.first)
            if (storage == null) {
                fileOperator?.hideWhenReady()
                return@launch
            }
            val dir = async(Dispatchers.IO) {
                try {
                    return@async storage.createFolder(
                        name,
                        info.second!!
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    storage.onError(e)
                    return@async ""
                }
            }.await()
            if (dir.isEmpty()) {
                fileOperator?.hideWhenReady()
                return@launch
            }
            fileOperator?.hideWhenReady()
            ToastUtils2.show(R.string.i4)
            // Builds the display path without doubling the slash. For example, third "/Docs" and
            // name "New" give "/Docs/New", and "/Docs/" also gives "/Docs/New".
            var namePath = info.third!!
            namePath += if (namePath.endsWith("/")) name else "/" + name
            // PathEvent carries the path without a trailing slash. The cloud activity then
            // navigates using that path and the value returned by createFolder.
            this@PasteController.postNewFolder(FileUtils.getDirNameWithoutSlash(namePath))
            this@PasteController.addCloudPaste(namePath, dir)
        }
    }

    private fun addCloudPaste(path: String, new: String) {
        val act = getActivity()
        if (act is CloudExploreActivity) {
            act.navigateTo(path, new)
        }
    }

    /**
     * 发布新文件夹路径事件
     */
    private fun postNewFolder(path: String) {
        EventBus.getDefault().post(PathEvent(path))
    }

    /**
     * 检查文件（夹）名称是否包含非法字符和是否已存在
     */
    private fun checkFileName(name: String, nameHint: TextView, currentPath: String?): Job {
        // A blank or whitespace-only name hides the hint. The illegal-character test runs on the
        // untrimmed name. Otherwise, the hint shows the already-exists text only when a file with
        // that name exists. For example, "a:b" shows the character hint, and "docs" beside an
        // existing docs shows the exists hint.
        return launch {
            val newName = name.trim { it <= ' ' }
            if ("" == newName) {
                nameHint.setVisibility(View.GONE)
                return@launch
            }
            val isValid: Boolean

            val newFolderFileNamePattern = "[*\\\\/\":?<>|]"
            val p = Pattern.compile(newFolderFileNamePattern)
            val m = p.matcher(name)
            if (m.find()) {
                nameHint.setText(
                    MyApplication.getInstance().getString(R.string.qn, "*\\/\":?<>|")
                )
                isValid = false
            } else {
                val file: File = File(currentPath, name)
                isValid = withContext(Dispatchers.IO) { !file.exists() }
                nameHint.setText(R.string.gm)
            }
            val colorRes = if (isValid) View.GONE else View.VISIBLE
            nameHint.setVisibility(colorRes)
        }
    }

    /**
     * 粘贴整个资源管理器中选中的文件
     */
    private fun pasteSelection() {
        // Gives the queued paste to the current explore fragment's helper, together with the
        // target path and selection. For an archive source, zipPath is set to the archive's own
        // file. The bar closes even when no helper is found, and hosts other than
        // FileExploreActivity do nothing.
        val path: String?
        val act = getActivity()
        if (act is FileExploreActivity) {
            path = this.getCurrentPath()
            val tf = act.findExploreFragment(path)
            val helper: ZipHelper?

            if (tf is FileExploreFragment) {
                helper = tf.menuHelper
            } else helper = null
            if (helper != null) {
                helper.password = path
                helper.filePaths = this.selectedPaths
                helper.rememberChoice = true
                if (this.selectedPaths != null && !this.selectedPaths!!.isEmpty()) {
                    val firstSelected = selectedPaths!![0]
                    if (firstSelected.startsWith("archive://")) {
                        val originalInfo = ArchiveEntry.factory.parseArchivePath(
                            firstSelected
                        )
                        if (originalInfo != null) {
                            helper.zipPath = originalInfo.getOrigin().getAbsolutePath2()
                        }
                    }
                }
                helper.showPasswordDialog()
            }

            this.closePaste()
            if (this.inPasteMode) {
                EventBus.getDefault().post(RefreshEvent2(1))
            }
        }
    }

    private fun updateActionButtons() {
        val activity = this.activity
        if (activity is MainActivity) {
            this.setButtonsEnabled(false, false)
        } else if (activity is SortedActivity) {
            val path = this.getCurrentPath()
            // Paste is enabled only when a path exists, the queue mode is not 1 and the selection
            // count equals the queue mode, for example mode 2 with 2 items selected. New folder
            // stays disabled here.
            if (path != null && TaskQueue.getMode() != 1 && activity.getSelectionCount() == TaskQueue.getMode()) {
                this.setButtonsEnabled(true, false)
            } else {
                this.setButtonsEnabled(false, false)
            }
        } else if (activity is CloudExploreActivity) {
            // In the cloud explorer, both buttons are disabled at the root or while tasks are
            // queued, and enabled otherwise. Hosts not listed keep their current state.
            val disabled = activity.isAtRoot() || TaskQueue.hasPendingTasks()
            this.setButtonsEnabled(!disabled, !disabled)
        } else if (activity is SearchActivity) {
            this.setButtonsEnabled(false, false)
        }
    }

    /**
     * 启用或禁用底部面板按钮
     * @param state1 粘贴按钮是否启用
     * @param state2 添加按钮是否启用
     */
    private fun setButtonsEnabled(state1: Boolean, state2: Boolean) {
        // Enabled buttons are fully opaque and disabled ones are at half alpha. A button whose
        // view was not found is skipped.
        if (state1) {
            if (this.pasteButton != null) {
                this.pasteButton!!.setAlpha(1.0f)
                this.pasteButton!!.setEnabled(true)
            }
        } else {
            if (this.pasteButton != null) {
                this.pasteButton!!.setAlpha(0.5f)
                this.pasteButton!!.setEnabled(false)
            }
        }

        if (state2) {
            if (this.newFolderButton != null) {
                this.newFolderButton!!.setAlpha(1.0f)
                this.newFolderButton!!.setEnabled(true)
            }
        } else {
            if (this.newFolderButton != null) {
                this.newFolderButton!!.setAlpha(0.5f)
                this.newFolderButton!!.setEnabled(false)
            }
        }
    }

    /**
     * Applies the same enabled and alpha rule to both buttons at once, based on canEditHere.
     */
    override fun onAction() {
        if (this.canEditHere()) {
            if (this.pasteButton != null) {
                this.pasteButton!!.setEnabled(true)
                this.pasteButton!!.setAlpha(1.0f)
            }
            if (this.newFolderButton != null) {
                this.newFolderButton!!.setEnabled(true)
                this.newFolderButton!!.setAlpha(1.0f)
            }
        } else {
            if (this.pasteButton != null) {
                this.pasteButton!!.setEnabled(false)
                this.pasteButton!!.setAlpha(0.5f)
            }
            if (this.newFolderButton != null) {
                this.newFolderButton!!.setEnabled(false)
                this.newFolderButton!!.setAlpha(0.5f)
            }
        }
    }

    /**
     * 返回当前页面是否允许粘贴和新建文件夹
     */
    private fun canEditHere(): Boolean {
        // In the explorer, shouldHandleBack decides. Every other host allows editing.
        val activity = this.getActivity()
        if (activity is FileExploreActivity) {
            return activity.shouldHandleBack()
        } else {
            return true
        }
    }

    /**
     * 获取当前路径
     */
    private fun getCurrentPath(): String? {
        // Only the three browsing activities supply a path. Any other host returns null, which
        // makes paste, folder creation and the Sorted button check stop early.
        val activity = getActivity()
        return if (activity is FileExploreActivity) {
            activity.getCurrentPath()
        } else {
            if (activity is CloudExploreActivity) {
                return activity.getCurrentPath()
            } else if (activity is SortedActivity) {
                return activity.getCurrentPath()
            } else {
                return null
            }
        }
    }

    /**
     * Recomputes the button states on every resume, but only in paste mode.
     */
    override fun onResume() {
        super.onResume()
        if (this.inPasteMode) {
            this.updateActionButtons()
        }
    }

    companion object {
        /**
         * When the fragment is detached, falls back to the application's current activity. It
         * returns null if that is not a FragmentActivity.
         */
        private fun createOperator(controller: PasteController): DelayedProgressDialog? {
            var act = controller.getActivity()
            if (act == null) {
                act = MyApplication.getCurrentActivity() as? FragmentActivity
                if (act == null) return null
            }
            return DelayedProgressDialog(act)
        }

        private fun onEditorAction(
            state: TextView?,
            v: TextView?,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            // The Done action clicks the given button and consumes the event. Any other action
            // returns false, so the default handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                state?.performClick()
                return true
            }
            return false
        }

        private fun hideKeyboard(e2: EditText, di: DialogInterface?) {
            CommonUtils.setKeyboardVisible(e2, false)
        }

        private fun showKeyboard(e2: EditText) {
            CommonUtils.setKeyboardVisible(e2, true)
        }
    }
}
