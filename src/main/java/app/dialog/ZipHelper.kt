/*
 * Opens an archive and reports the result to a host Activity or Fragment. The host sets zipPath
 * and password (and optionally filePaths and rememberChoice), then calls showPasswordDialog. That
 * shows a non-cancelable dialog and starts an ArchiveExtractor, which answers through the
 * ExtractListener callbacks. A password request prompts the user and reruns showPasswordDialog
 * with the typed value. An abort hands off to PermissionUI, and a granted tree URI also reruns it.
 * dialogShowing stays true while the extractor runs, and the error, cancel and permission-failure
 * paths clear password, so canSubmit fails until the host sets it again.
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import app.util.AppSettings
import app.util.CommonUtils
import app.util.DlgUtils
import app.util.FileUtil
import app.util.InputErrorHelper
import app.util.PrefStore
import archive.ArchiveExtractor
import com.google.android.material.textfield.TextInputLayout
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import task.TaskQueue

class ZipHelper : PermissionUI.ResultListener, ArchiveExtractor.ExtractListener {

    /**
     * Receives the string the extractor hands to onSuccess, after which the helper is no longer
     * showing its dialog.
     */
    interface PasswordListener {
        fun onPasswordResult(pass: String)
    }

    /**
     * Assigned by initZipReader in both constructors, so it is initialised before any method can
     * run.
     */
    private lateinit var zipReader: PermissionUI
    var filePaths: List<String>? = null
    var password: String? = null
    var zipPath: String? = null
    var dialogShowing = false
        private set
    /** The same flag under the name the hosts' onResume checks read. */
    val isDialogShowing: Boolean
        get() = dialogShowing
    var rememberChoice = false
    /**
     * Value typed into the password prompt; it is kept across reruns and set as
     * extractor.password, and reset does not clear it.
     */
    private var inputPassword: String? = null
    private var listener: PasswordListener? = null
    private var activity: Activity? = null
    private var fragment: Fragment? = null

    constructor(activity: Activity, listener: PasswordListener) {
        this.activity = activity
        this.listener = listener
        initZipReader()
    }

    constructor(fragment: Fragment, listener: PasswordListener) {
        this.fragment = fragment
        this.listener = listener
        initZipReader()
    }

    /**
     * Prefers the Activity while it is neither finishing nor destroyed, otherwise falls back to
     * the Fragment's Activity. It returns null when the Activity is gone and no Fragment was
     * given.
     */
    private fun resolveContext(): android.content.Context? {
        return if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) activity
        else fragment?.activity
    }

    private fun initZipReader() {
        // Exactly one of activity or fragment is set by the constructors, so the non-null
        // assertion on fragment holds when activity is null.
        zipReader = if (activity != null) PermissionUI(activity!!) else PermissionUI(fragment!!)
        zipReader.listener = this
    }

    fun showPasswordDialog() {
        // TextUtils.isEmpty counts null as empty, so zipPath "/sdcard/a.zip" with password null
        // fails here and only a toast is shown.
        if (!canSubmit()) {
            ToastUtils2.show(R.string.h2)
            return
        }

        val zipPath = zipPath
        val ctx = resolveContext() ?: run { ToastUtils2.show(R.string.h2); return }

        // Restricted directories and content URIs are opened through the document API
        val file: FileItem = if (FileUtil.isRestrictedAndroidDir(zipPath) || (zipPath != null && zipPath.contains("content://")))
            UriDocumentFile(zipPath)
        else
            LocalFile(zipPath)

        val dialogBuilder = MultiOptionDialog(ctx)
        val view = LayoutInflater.from(ctx).inflate(R.layout.ic, null, false)
        val dialog = dialogBuilder.setCustomView(view)
        dialog.setCancelable(false)
        DlgUtils.showSafely(dialog)
        // Set only after the dialog is shown; every extractor callback except onAbort and
        // onPasswordResult clears it again.
        dialogShowing = true

        // canSubmit has already rejected a null password, so this assertion holds on this path.
        val extractor = ArchiveExtractor(dialog, file, password!!, this)
        // Selected names and sanitizeNames are set only when the host supplied filePaths.
        filePaths?.let { extractor.selectedNames = it; extractor.sanitizeNames = rememberChoice }
        extractor.password = inputPassword
        extractor.start()
    }

    override fun onSuccess(pass: String) {
        listener?.onPasswordResult(pass)
        dialogShowing = false
        // Success and cancel drop queued tasks, while error and permission failure leave the queue
        // alone.
        if (TaskQueue.hasPending()) TaskQueue.clear()
    }

    override fun onError() {
        ToastUtils2.show(R.string.h2)
        password = null
        dialogShowing = false
    }

    override fun onCancel() {
        password = null
        dialogShowing = false
        if (TaskQueue.hasPending()) TaskQueue.clear()
    }

    override fun onAbort() {
        // PermissionUI reports back through onPermissionGranted, which retries the open, or
        // onPermissionFailed.
        zipReader.showExplanation(zipPath)
    }

    override fun onPasswordResult(hadError: Boolean) {
        // The prompt is built on the main dispatcher. It silently does nothing if neither host
        // Activity is reachable.
        GlobalScope.launch(Dispatchers.Main) {
            val ctx = activity ?: fragment?.activity ?: return@launch
            showPasswordInput(ctx, hadError) { pass ->
                inputPassword = pass
                showPasswordDialog()
            }
        }
    }

    override fun onPermissionGranted(treeUri: Uri) {
        showPasswordDialog()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results without data are not forwarded to PermissionUI.
        data?.let { zipReader.onActivityResult(requestCode, resultCode, it) }
    }

    override fun onPermissionFailed() {
        ToastUtils2.show(R.string.h2)
        password = null
        dialogShowing = false
    }

    fun canSubmit(): Boolean {
        return !TextUtils.isEmpty(zipPath) && !TextUtils.isEmpty(password)
    }

    /**
     * Drops the host and listener references. After this, showPasswordDialog reaches only a toast,
     * because password is null.
     */
    fun reset() {
        activity = null
        fragment = null
        listener = null
        password = null
        dialogShowing = false
    }

    /** reset(), as SortedActivity names it. */
    fun release() = reset()

    /** The archive about to be opened, as FavoriteAdapter and SearchAllAdapter name zipPath's setter. */
    fun recordOpened(path: String?) {
        zipPath = path
    }

    fun setSourcePath(path: String?) {
        zipPath = path
    }

    companion object {
        @JvmStatic
        fun showOpenMethodDialogIfNeeded(context: Context?): Boolean {
            // The chooser appears only until the flag is stored, so it appears at most once per
            // install.
            if (!PrefStore.getBoolean2("is_show_zip_open_method", false)) {
                context?.let { ctx ->
                    val options = arrayOf(
                        Pair(ctx.getString(R.string.w3), ctx.getString(R.string.w4)),
                        Pair(ctx.getString(R.string.w5), ctx.getString(R.string.w6))
                    )

                    MultiOptionDialog(ctx)
                        .setTitleRes(R.string.ue)
                        .setDividerVisible(true)
                        .setOptionsWithDescription(options, if (AppSettings.isOpenWithZipViewer()) 0 else 1) { dialog, selection ->
                            AppSettings.setOpenWithZipViewer(selection == 0)
                            dialog.dismiss()
                        }
                        .show()
                    // The flag is stored right after show, before any choice, so dismissing the
                    // chooser still counts as seen.
                    PrefStore.putBoolean2("is_show_zip_open_method", true)
                }
                // True whenever the flag was unset, even if context was null and nothing was shown
                // or stored.
                return true
            }
            return false
        }

        fun showPasswordInput(context: Context, hadError: Boolean, function: (String?) -> Unit) {
            val view = View.inflate(context, R.layout.ec, null)
            val passwordLayout = view.findViewById<TextInputLayout>(R.id.v6)
            val checkbox = view.findViewById<CheckBox>(R.id.a0f)

            if (hadError) {
                InputErrorHelper.setErrorWithMargin(passwordLayout, DlgUtils.getStringRes(R.string.j7))
            }

            // Toggles between a visible-password type and a masked text type.
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) passwordLayout.editText?.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else passwordLayout.editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Moves the caret back to the end of the typed text after the input type changes.
                val len = passwordLayout.editText?.text?.toString()?.length ?: 0
                passwordLayout.editText?.setSelection(len)
            }

            var positiveButton: TextView? = null

            val dialog = MultiOptionDialog(context)
                .setTitleRes(R.string.pj)
                .setCustomView(view)
                .setPositiveNegativeButtons(DlgUtils.getStringRes(R.string.h0), DlgUtils.getStringRes(R.string.d1))
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        val pass = passwordLayout.editText?.text?.toString()
                        function(pass)
                        super.onPositiveClick(dialog)
                    }
                })

            positiveButton = dialog.positiveButton
            DlgUtils.show(dialog)
            // The button starts disabled once the dialog is up; the watcher below enables it only
            // for non-empty text.
            positiveButton?.isEnabled = false

            passwordLayout.editText?.let { editText ->
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        positiveButton?.isEnabled = !s?.toString().isNullOrEmpty()
                    }
                })
                editText.requestFocus()
                // Focus is requested first, and the keyboard is opened 200 ms later.
                editText.postDelayed({ CommonUtils.setKeyboardVisible(editText, true) }, 200)
            }
        }
    }
}
