/*
 * Manages an options bar that removes or renames the cloud accounts chosen in the hosting
 * SortedActivity. The activity reports an index through IndexListener, and onIndexChanged uses it
 * to enable or dim the two option rows. A row click goes through onClick to a confirm dialog or a
 * rename dialog. Confirming runs doRemove or doRename, which call CloudAccountStore on the IO
 * dispatcher and then post a CloudAccountChangeEvent on the EventBus. The view binding exists only
 * between onCreateView and onDestroyView, and the index listener is added and removed inside that
 * span.
 */
package fragment

import android.accounts.Account
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import analytics2.Analytics
import app.binding.OptionsBarBinding
import app.cloud.CloudStorage
import app.db.CloudAccountStore
import app.dialog.DelayedProgressDialog
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import event.CloudAccountChangeEvent
import app.res.IndexListener
import app.storage.CloudAccount
import app.util.CommonUtils
import app.util.DlgUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus

class CloudOperaController : BaseFileFragment(), View.OnClickListener, IndexListener {
    /**
     * Built on first use, so the fragment must be attached to an activity at that moment, because
     * requireActivity throws otherwise.
     */
    private val progressDialog by lazy { createProgressDialog() }
    private fun createProgressDialog() = DelayedProgressDialog(requireActivity()).also {
        it.setCanceledOnTouchOutside(false)
    }

    /**
     * Non-null only between onCreateView and onDestroyView, and getBinding depends on that window.
     */
    private var binding: OptionsBarBinding? = null

    /**
     * The change event is posted inside the same IO block, so listeners hear of it only after the
     * rename call returns. The progress dialog wraps the whole operation.
     */
    private fun doRename(newAccountName: String, account: CloudAccount) = launch {
        progressDialog.scheduleShow()
        withContext(IO) {
            CloudAccountStore.renameAccount(account.toAccount(), newAccountName)
            EventBus.getDefault().post(CloudAccountChangeEvent())
        }
        progressDialog.hideWhenReady()
    }

    private fun doRemove(accounts: List<CloudAccount>) = launch {
        progressDialog.scheduleShow()
        withContext(IO) {
            // Each account is removed from the store and then signed out. The single change event
            // below is posted once, after the whole list has been processed.
            accounts.forEach {
                CloudAccountStore.removeAccount(it.toAccount())
                revokeAccess(it.toAccount())
            }
            EventBus.getDefault().post(CloudAccountChangeEvent())
        }
        progressDialog.hideWhenReady()
    }

    /**
     * Runs as a separate coroutine, so the removal loop does not wait for the sign-out. A null
     * from create skips the sign-out, and an IOException is printed and otherwise ignored.
     */
    private fun revokeAccess(account: Account) = launch {
        val activity = getActivity()
        try {
            CloudStorage.factory.create(account)?.signOut(activity, account)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = OptionsBarBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (getActivity() as? SortedActivity)?.removeIndexListener(this)
        binding = null
    }

    private fun getBinding(): OptionsBarBinding {
        return binding!!
    }

    override fun initViews(rootView: View) {

    }

    override fun onClick(view: View?) {
        // Each branch logs an analytics event before it opens its dialog. Any other view id is
        // ignored.
        when (view?.id) {
            R.id.xz -> {
                Analytics.trackEvent("CloudManage", "Remove")
                showRemoveConfirm()
            }

            R.id.y2 -> {
                Analytics.trackEvent("CloudManage", "Rename")
                showRenameDialog()
            }
        }
    }

    private fun showRemoveConfirm() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            // Returns without showing a dialog when the activity has no account list.
            val accounts = activity.getCloudAccounts() ?: return
            // Two accounts named A and B appear as "A, B" in the confirmation message.
            val acctNames = TextUtils.join(", ", accounts.map { it.name })
            with(DlgUtils) {
                show(MultiOptionDialog(activity).setTitleRes(R.string.qe)
                    .setMessage(
                        MyApplication.helper.getInstance()
                            .getString(R.string.ei, acctNames)

                    ).setPositiveNegativeButtons(
                        getStringRes(R.string.qe),
                        getStringRes(R.string.d1)
                    ).setListener(object : MultiOptionDialog.ActionListener() {
                        override fun onPositiveClick(dialog: SizedDialog) {
                            // Removal is started in the background, and the superclass call then
                            // closes the dialog without waiting for it.
                            doRemove(accounts)
                            super.onPositiveClick(dialog)
                        }
                    }))
            }
        }
    }

    private fun showRenameDialog() {
        val activity = getActivity()
        if (activity is SortedActivity) {
            val accounts = activity.getCloudAccounts()
            // Only the first account in the list is renamed.
            val account = accounts?.get(0) ?: return
            val dialogView = LayoutInflater.from(getContext()).inflate(R.layout.hd, null, false)
            val editText = dialogView.findViewById<EditText>(R.id.y0)!!
            val nameError = dialogView.findViewById<TextView>(R.id.le)!!
            val dialog = MultiOptionDialog(activity).setTitleRes(R.string.qk)
                .setCustomView(dialogView).setPositiveNegativeButtons(
                    DlgUtils.getStringRes(R.string.qk),
                    DlgUtils.getStringRes(R.string.d1)
                ).setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        val newName = editText.text.toString()
                        // An invalid name keeps the dialog open, with the error shown by
                        // validateFileName. The name that is stored is the trimmed text.
                        if (validateFileName(newName, nameError)) {
                            CommonUtils.setKeyboardVisible(editText, false)
                            doRename(editText.text.toString().trim(), account)
                            super.onPositiveClick(dialog)
                        }
                    }
                })
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnDismissListener {
                CommonUtils.setKeyboardVisible(editText, false)
            }
            DlgUtils.show(dialog)
            // Back is consumed here and dismisses the dialog, and the dismiss listener then hides
            // the keyboard.
            dialog.setOnKeyListener(DialogInterface.OnKeyListener { eiDialog, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DlgUtils.dismiss(dialog)
                    return@OnKeyListener true
                }
                return@OnKeyListener false
            })
            editText.setText(account.name)
            editText.requestFocus()
            // After 200 ms the whole current name is selected and the keyboard is shown, so typing
            // replaces the old name.
            editText.postDelayed({
                editText.setSelection(0, account.name.orEmpty().length)
                CommonUtils.setKeyboardVisible(editText, true)
            }, 200)
            val saveButton = dialog.positiveButton
            // The Done key clicks the save button, so the keyboard path runs the same validation
            // as a tap.
            editText.setOnEditorActionListener { _, id, _ ->
                return@setOnEditorActionListener if (id == EditorInfo.IME_ACTION_DONE) {
                    saveButton?.performClick()
                    true
                } else false
            }
            // Save starts disabled because the field holds the unchanged name. NameChangeWatcher
            // enables it once the text differs.
            saveButton?.isEnabled = false
            editText.addTextChangedListener(
                NameChangeWatcher(
                    saveButton,
                    account,
                    nameError
                )
            )
        }
    }

    /**
     * Rejects any name that contains one of * \ / " : ? < > |. For example, "a:b" returns false
     * and shows the error with that character list, while "Work" returns true and hides the error
     * view.
     */
    private fun validateFileName(newName: String, nameError: TextView): Boolean {
        var validName = true
        if (Pattern.compile("[*\\\\/\":?<>|]").matcher(newName).find()) {
            validName = false
            nameError.text = MyApplication.helper.getInstance()
                .getString(R.string.qn, "*\\/\":?<>|")
        }
        nameError.visibility = if (validName) View.GONE else View.VISIBLE
        return validName
    }

    /**
     * Index 0 dims both rows, index 1 enables both, and index 2 or higher enables only secondRow.
     * Disabled rows are drawn at half alpha.
     */
    override fun onIndexChanged(index: Int) {
        getBinding().thirdRow.isEnabled = index == 1
        getBinding().thirdRow.alpha = if (index == 1) 1.0f else 0.5f
        getBinding().secondRow.isEnabled = index > 0
        getBinding().secondRow.alpha = if (index > 0) 1.0f else 0.5f
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the dimmed state first, so both rows start disabled even when the host is not a
        // SortedActivity and the method returns early.
        onIndexChanged(0)
        getBinding().thirdRow.setOnClickListener(this)
        getBinding().secondRow.setOnClickListener(this)
        val activity = getActivity() as? SortedActivity ?: return
        // Paired with removeIndexListener in onDestroyView.
        activity.addIndexListener(this)
        // Applies the activity's current sortType so the rows match it without waiting for a
        // callback.
        onIndexChanged(activity.sortType)
    }


    override fun getLayoutId(): Int {
        return R.layout.cq
    }

}
