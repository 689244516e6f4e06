/*
 * Runs two actions in the activity's current directory, extracting chosen archive paths and
 * creating a new folder, and a third click closes the activity. Extraction builds a source item
 * from the first path and runs ArchiveExtractor behind a non-cancelable dialog. Its listener
 * callbacks drive what follows: a password prompt reruns extraction, an abort requests storage
 * access, and success, cancel or error remove the fragment and post refresh events. Folder
 * creation first checks on an IO thread whether storage access must be requested, then shows a
 * validated name dialog and hands the new item to FileCreator. PermissionUI grants return through
 * onPermissionGranted, where pendingAction decides between replaying a stashed folder creation and
 * retrying extraction.
 */
package fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import archive.ArchiveExtractor
import app.archive.ArchiveEntry
import app.dialog.PermissionUI
import app.dialog.SizedDialog
import app.dialog.ZipHelper
import app.dialog2.MultiOptionDialog
import event.RefreshAllEvent
import event.RefreshEvent
import event.ReloadEvent
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import app.util.CommonUtils
import app.util.DlgUtils
import app.util.FileUtil
import app.util.FileUtils
import app.util.NetworkUtils
import app.util.FileOps
import app.util.StorageUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.MyApplication
import format2.ToastUtils2
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ZipController : BaseFileFragment(), View.OnClickListener, ArchiveExtractor.ExtractListener, PermissionUI.ResultListener {
    /**
     * Recreated on every newFolder call; onPermissionGranted later reads back its stashed source
     * and target pair.
     */
    private var picker: FileCreator? = null
    private var archivePaths: MutableList<String>? = null
    private var zipPresenter: PermissionUI? = null

    // 1 while a folder creation waits for the storage permission result
    private var pendingAction: Int = 0
    private var password: String? = null

    /**
     * Routes by kind: local files and smb/ftp paths open by their own path, and a scoped-storage
     * URI is mapped to current directory plus item name. Anything else goes through openItem, and
     * nothing happens outside FileExploreActivity.
     */
    private fun openFile(item: FileItem) {
        val theActivity = activity
        if (theActivity is FileExploreActivity) {
            if (item is LocalFile) {
                theActivity.openPath(item.absolutePath2)
            } else if (FileUtil.isScopedStorageUri(item.absolutePath2)) {
                theActivity.openPath("${theActivity.getCurrentDir()}/${item.name}")
            } else if (NetworkUtils.isSmbOrFtpPath(item.absolutePath2)) {
                theActivity.openNetworkPath(item.absolutePath2)
            } else {
                theActivity.openItem(item)
            }
        }
    }

    /**
     * Only shows or hides the warning and leaves the positive button alone. For "a:b" the pattern
     * finds ':' and the message lists the forbidden characters. A name that already exists under
     * path gets the other message. An empty name skips the existence check and hides the warning.
     */
    private fun validateFileName(text: String, msgView: TextView, path: String) {
        var validName = true
        val pattern = Pattern.compile("[*\\\\/\":?<>|]")
        val matcher = pattern.matcher(text)
        if (matcher.find()) {
            validName = false
            val invalidChars = "*\\/\":?<>|"
            msgView.text = MyApplication.getInstance().getString(R.string.qn, invalidChars)
        } else {
            if (!TextUtils.isEmpty(text)) {
                if (File(path, text).exists()) {
                    validName = false
                }
            }
            // Set even for valid names; the view is hidden just below in that case.
            msgView.setText(R.string.gm)
        }
        msgView.visibility = if (validName) View.GONE else View.VISIBLE
    }

    private fun getCurrentPath(): String? {
        val theActivity = activity
        return if (theActivity is FileExploreActivity) {
            theActivity.getCurrentDir()
        } else {
            null
        }
    }

    /**
     * Builds a fresh FileCreator with its conflict callback, checks whether write access must be
     * requested, and only then shows the name dialog. It returns quietly when there is no current
     * directory or no context.
     */
    private fun newFolder() {
        launch {
            picker = FileCreator().apply {
                setCallback(object : ConflictListener {
                    // Opens the existing destination on the main thread, while the reload event is
                    // posted from whatever thread calls back.
                    override fun onConflictSkipped(sourceEntry: FileItem?, dest: FileItem) {
                        MyApplication.getInstance().runOnMainThread {
                            openFile(dest)
                            ToastUtils2.show(R.string.i4)
                        }

                        EventBus.getDefault().post(ReloadEvent())
                    }

                    override fun onConflictResolved(sourceEntry: FileItem?, targetEntry: FileItem?, action: Int) {
                        // For action -2 with a target, access to the target is requested and the
                        // pair is stashed so onPermissionGranted can retry the same creation.
                        // Every other action only shows a toast.
                        if (action == -2) {
                            if (targetEntry != null) {
                                zipPresenter!!.showExplanation(targetEntry.absolutePath2)
                                pendingAction = 1
                                picker!!.setPair(FileCreator.ItemPair(sourceEntry, targetEntry))
                            }
                        } else {
                            ToastUtils2.show(R.string.f1)
                        }
                    }
                })
            }

            val primary = StorageUtils.getPrimaryStoragePath()
            // A host other than FileExploreActivity yields null here, ending the coroutine before
            // any dialog.
            val currentPath = getCurrentPath() ?: return@launch

            var canWrite = false

            // Checks off the main thread whether write access must be requested first
            if (withContext(Dispatchers.IO) {
                    if (Build.VERSION.SDK_INT < 23 && FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(currentPath))) {
                        canWrite = true
                    }

                    // Android 11+ with all-files access
                    if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager() && StorageUtils.isUnderRemovableStorage(currentPath)) {
                        canWrite = true
                    }

                    // Access is requested only when all hold: a primary path is known, the
                    // directory lies outside it, its volume has no persisted grant, and neither
                    // the pre-API-23 writable check nor all-files access on removable storage set
                    // canWrite.
                    if (primary != null && !currentPath.startsWith(primary) && !FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(currentPath))) && !canWrite) {
                        // This block runs on IO, so the explanation is posted to Main; withContext
                        // waits for this child before returning true.
                        launch(Dispatchers.Main) {
                            zipPresenter!!.showExplanation(currentPath)
                            pendingAction = 1
                        }
                        return@withContext true
                    }
                    return@withContext false
                }
            ) {
                // Waiting for the permission result; onPermissionGranted takes over from there.
                return@launch
            }

            // The fragment may have been detached while the IO check ran.
            val context = context ?: return@launch
            val layoutInflater = LayoutInflater.from(context)
            val inputView = layoutInflater.inflate(R.layout.hd, null, false)
            val editText = inputView.findViewById<EditText>(R.id.y0)
            val warnViewText = inputView.findViewById<TextView>(R.id.le)

            val sizedDialog = MultiOptionDialog(context)
                .setTitleRes(R.string.f0)
                .setCustomView(inputView)
                .setPositiveNegativeButtons(DlgUtils.getStringRes(R.string.f0), DlgUtils.getStringRes(R.string.d1))
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        val editText = editText.text
                        var inputText = editText?.toString()
                        // Trimming happens only when the directory is not a primary path;
                        // elsewhere the text is used as typed.
                        if (inputText != null && !StorageUtils.isPrimaryPath(currentPath)) {
                            // Trim leading and trailing whitespace
                            var startIndex = 0
                            var endIndex = inputText.length - 1
                            var flag = false

                            // Two phases: first advance startIndex past characters <= ' ', then
                            // move endIndex back. For "  abc " startIndex stops at 2 and endIndex
                            // at 4, giving "abc". An all-whitespace name leaves startIndex past
                            // endIndex and trims to an empty string.
                            while (startIndex <= endIndex) {
                                val isWhitespace = (if (!flag) inputText[startIndex] else inputText[endIndex]) <= ' '

                                if (!flag) {
                                    if (!isWhitespace) {
                                        flag = true
                                    } else {
                                        startIndex++
                                    }
                                } else {
                                    if (!isWhitespace) {
                                        break
                                    }
                                    endIndex--
                                }
                            }

                            inputText = inputText.subSequence(startIndex, endIndex + 1).toString()
                        }

                        // Existence is checked again on click because the watcher only warns; when
                        // the name exists the dialog stays open and nothing is created.
                        if (inputText != null && !File(currentPath, inputText).exists()) {
                            DlgUtils.dismiss(dialog)

                            val newItem = if (FileUtil.isRestrictedAndroidDir(currentPath)) {
                                UriDocumentFile(FileUtil.getDocumentUri("$currentPath/$inputText"))
                            } else if (currentPath.startsWith("content://")) {
                                UriDocumentFile(currentPath).apply { setDisplayName(inputText) }
                            } else if (NetworkUtils.isSmbOrFtpPath(currentPath)) {
                                NetworkFile.companion.fromPath("$currentPath/$inputText")
                            } else {
                                LocalFile(File(currentPath, inputText))
                            }

                            // A null source with the new item as target; the outcome comes back
                            // through the conflict callback set above.
                            picker?.startCreate(null, newItem)
                        }
                    }
                })

            sizedDialog.setOnDismissListener {
                CommonUtils.setKeyboardVisible(editText, false)
            }
            sizedDialog.show()

            editText.requestFocus()
            // Delayed so the keyboard request comes after the dialog is shown and the field has
            // focus.
            editText.postDelayed({
                CommonUtils.setKeyboardVisible(editText, true)
            }, 200L)

            val positiveButton = sizedDialog.getPositiveButton()
            // Done on the keyboard acts like the positive button, so it is also subject to the
            // disabled state below.
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    positiveButton?.performClick()
                    true
                } else {
                    false
                }
            }
            // Stays disabled until the field holds text. Forbidden characters or an existing name
            // only show a warning and do not disable it.
            positiveButton?.setEnabled(false)

            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    positiveButton?.setEnabled(!TextUtils.isEmpty(s))
                    val text = s.toString()
                    validateFileName(text, warnViewText, currentPath)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            })
        }
    }

    /**
     * The transaction uses commitAllowingStateLoss, so it does not throw if state was already
     * saved. Refresh events go to the current directory and its parent, and RefreshAllEvent is
     * posted even when the host is not FileExploreActivity.
     */
    private fun notifyRefresh() {
        val theActivity = activity
        if (theActivity is FileExploreActivity) {
            theActivity.getIntent().putExtra("code", 0)
            theActivity.getSupportFragmentManager().beginTransaction().remove(this@ZipController).commitAllowingStateLoss()

            val currentPath = getCurrentPath()
            val action = RefreshEvent.EventAction.REFRESH
            val refreshEvent = RefreshEvent()

            refreshEvent.action = action
            refreshEvent.path = currentPath
            EventBus.getDefault().post(refreshEvent)

            val parentFile = File(currentPath!!).parentFile
            if (parentFile != null) {
                val parentPath = parentFile.getAbsolutePath()
                val parentRefreshEvent = RefreshEvent()
                parentRefreshEvent.action = action
                parentRefreshEvent.path = parentPath
                EventBus.getDefault().post(parentRefreshEvent)
            }
        }

        EventBus.getDefault().post(RefreshAllEvent())
    }

    override fun getLayoutId(): Int {
        return R.layout.d3
    }

    /**
     * Must run before newFolder or any extraction callback, since those dereference zipPresenter
     * with !!. The presenter reports back through onPermissionGranted and onPermissionFailed.
     */
    override fun initViews(view: View) {
        zipPresenter = PermissionUI(this).also { it.listener = this }
        view.findViewById<View>(R.id.a5u).setOnClickListener(this)
        view.findViewById<View>(R.id.tr).setOnClickListener(this)
        view.findViewById<View>(R.id.g0).setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Results without an intent never reach the permission presenter.
        if (intent != null) {
            zipPresenter?.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.a5u -> {
                showArchiveDialog()
            }
            R.id.tr -> {
                newFolder()
            }
            R.id.g0 -> {
                closeActivity()
            }
        }
    }

    fun setArchivePaths(paths: MutableList<String>?) {
        archivePaths = paths
    }

    private fun showArchiveDialog() {
        if (!archivePaths.isNullOrEmpty() && getCurrentPath() != null) {
            val firstPath = archivePaths!!.get(0)
            var path = firstPath
            var pwd = password
            var isArchive = false
            if (firstPath.startsWith("archive://")) {
                isArchive = true
                val entry = ArchiveEntry.factory.parseArchivePath(path)
                if (entry != null) {
                    path = entry.origin.absolutePath2
                    if (pwd == null) {
                        pwd = entry.password
                    }
                }
            }
            val sourceEntry: FileItem = if (path.startsWith("content://") ||
                FileUtil.isRestrictedAndroidDir(path)
            ) {
                UriDocumentFile(path)
            } else {
                LocalFile(path)
            }
            val context = context ?: return
            val dialog = MultiOptionDialog(context).run {

                setCustomView(LayoutInflater.from(context).inflate(R.layout.ic, null, false))
            }
            // Made non-cancelable before it is shown and handed to the extractor.
            dialog.setCancelable(false)
            DlgUtils.show(dialog)
            val extractor = ArchiveExtractor(dialog, sourceEntry, getCurrentPath()!!, this)
            if (pwd != null) {
                extractor.password = pwd
            }
            // Entries inside an archive pass the whole list as names to extract; for plain files
            // only the first path matters.
            if (isArchive) {
                extractor.selectedNames = archivePaths
            }
            extractor.start()
        }
    }

    private fun closeActivity() {
        activity?.finish()
    }

    /**
     * Extraction restarts from scratch with the entered password, which then overrides any
     * password taken from the archive path.
     */
    override fun onPasswordResult(isWrongPassword: Boolean) {
        launch {
            val activity = activity ?: return@launch

            ZipHelper.showPasswordInput(activity, isWrongPassword) { inputPassword ->
                this@ZipController.password = inputPassword
                this@ZipController.showArchiveDialog()
            }
        }
    }

    /**
     * With pendingAction 1 a folder creation was waiting, and its stashed pair is replayed once
     * and cleared. Any other grant, such as one after onAbort, retries extraction.
     */
    override fun onPermissionGranted(uri: Uri) {
        if (pendingAction == 1) {
            pendingAction = 0
            picker?.getPair()?.let {
                picker?.startCreate(it.first, it.second)
                picker?.setPair(null)
            }
        } else {
            showArchiveDialog()
        }
    }

    override fun onPermissionFailed() {
        ToastUtils2.show(R.string.h2)
    }

    /**
     * Cancel and error both close the fragment and refresh listings but keep archivePaths.
     */
    override fun onCancel() {
        notifyRefresh()
    }

    override fun onError() {
        notifyRefresh()
    }

    /**
     * Requests access to the current directory; a grant retries extraction through
     * onPermissionGranted when no folder creation is pending.
     */
    override fun onAbort() {
        zipPresenter?.showExplanation(getCurrentPath())
    }

    /**
     * Clearing the paths turns any later showArchiveDialog call into a no-op.
     */
    override fun onSuccess(targetPath: String) {
        archivePaths?.clear()

        notifyRefresh()
    }

    companion object
}
