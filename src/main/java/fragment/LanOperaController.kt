/*
 * Provides the options bar for managing saved local-network servers, letting the user delete,
 * rename or open the details of the servers the hosting SortedActivity reports as selected. The
 * fragment registers with that activity as an index listener, and each index it receives sets
 * which of the three rows are enabled. Row clicks record an analytics event and then open a dialog
 * that reads the activity's driveList. Confirmed deletes and renames run on Dispatchers.IO through
 * LanServerStore, post a RefreshEvent on the EventBus, and show the shared delayed progress dialog
 * while the work runs.
 */
package fragment

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import analytics2.Analytics
import app.binding.OptionsBarBinding
import app.db.LanServerStore
import app.dialog.DelayedProgressDialog
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import event.RefreshEvent
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.SortedActivity
import filesystem.FileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.lan.SmbDialog
import app.res.IndexListener
import org.greenrobot.eventbus.EventBus
import storage.smb.SmbRemoteStorage
import app.util.CommonUtils
import app.util.DlgUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

class LanOperaController : BaseFileFragment(), IndexListener,View.OnClickListener {


    override fun initViews(view: View) {


    }

    override fun getLayoutId(): Int {
        return R.layout.cq
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so any code that runs after the view is
     * gone must check it for null, as onIndexChanged does.
     */
    private var binding: OptionsBarBinding?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding= OptionsBarBinding.inflate(inflater, container, false)

        return binding!!.getRoot()
    }


    /**
     * The listener is removed here rather than in onDestroyView, so callbacks can still arrive
     * after binding is null.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(activity is SortedActivity){
            var act=activity as SortedActivity
            act.removeIndexListener(this)
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        binding=null

    }
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Index 0 first disables all rows; the activity's current sortType is applied after the
        // listener is registered.
        onIndexChanged(0)

        binding!!.firstRow.visibility=View.VISIBLE
        binding!!.firstRow.setOnClickListener(this)
        binding!!.thirdRow.setOnClickListener(this)
        binding!!.secondRow.setOnClickListener(this)
        if (activity is SortedActivity) {
            val act = activity as SortedActivity
            act.addIndexListener(this)
            onIndexChanged(act.sortType)
        }

    }


    /**
     * Index 1 enables all three rows. Any index above 1 enables only the second row. Zero or a
     * negative index disables every row. Disabled rows are drawn at half alpha.
     */
    override fun onIndexChanged(index: Int) {
        if (binding == null) return
        binding!!.firstRow.isEnabled=(index==1)
        binding!!.firstRow.alpha=if(index==1) 1.0f else 0.5f
        binding!!.thirdRow.isEnabled=(index==1)
        binding!!.thirdRow.alpha=if(index==1) 1.0f else 0.5f

        binding!!.secondRow.isEnabled=(index>0)
        binding!!.secondRow.alpha=if(index>0) 1.0f else 0.5f
    }


    override fun onClick(view: View?) {
        when(view?.id){
            R.id.xz->{
                Analytics.trackEvent("LocalnetworkManage","Delete")
                deleteSelected()
            }
            R.id.y2->{
                Analytics.trackEvent("LocalnetworkManage","Rename")
                showRenameDialog()
            }
            R.id.kw->{
                Analytics.trackEvent("LocalnetworkManage","Edit")
                showSmbDetails()
            }
        }
    }

    /**
     * Returns without a dialog when driveList is null. Otherwise the confirmation message lists
     * every selected username joined by ", ", so users "a" and "b" show as "a, b".
     */
    private fun deleteSelected(){
        if(activity is SortedActivity){
            var act=activity as SortedActivity
            var selected=act.driveList?:return
            var names=selected.map { it.username }
            var namesStr=names.joinToString(", ")

            val dlgUtils = DlgUtils

            dlgUtils.show(
                MultiOptionDialog(act)
                    .setTitleRes(R.string.qe)
                    .setMessage(
                        MyApplication.getInstance().getString(R.string.ei, namesStr)
                    )
                    .setPositiveNegativeButtons(
                        dlgUtils.getStringRes(R.string.qe),
                        dlgUtils.getStringRes(R.string.d1)
                    )
                    .setListener(object : MultiOptionDialog.ActionListener() {
                        override fun onPositiveClick(dialog:SizedDialog) {
                            // The deletion coroutine is started before the base listener handles
                            // the dialog.
                            removeFiles(selected)
                            super.onPositiveClick(dialog)
                        }
                    })
            )

        }
    }

    /**
     * Shows the progress dialog, deletes each server on the IO dispatcher and then posts one
     * RefreshEvent after the last delete. The dialog is hidden only after that work returns to the
     * launching context.
     */
    private fun removeFiles(files: List<FileSystem>): Job {
        return launch {
            progressDialog?.scheduleShow()
            withContext(Dispatchers.IO) {
                for (file in files) {
                    LanServerStore.delete(file)
                }
                EventBus.getDefault().post(RefreshEvent())
            }
            progressDialog?.hideWhenReady()
        }
    }

    private fun showRenameDialog(){
        if(activity is SortedActivity){
            var act=activity as SortedActivity
            var selected=act.driveList?:return
            // Only the first selected server is renamed.
            var file=selected[0]?:return

            val dialogView = LayoutInflater.from(
                requireContext()
            ).inflate(R.layout.hd, null, false)
            val name = dialogView.findViewById<EditText>(R.id.y0)!!
            val errorText = dialogView.findViewById<TextView>(R.id.le)!!
            val dlgUtils = DlgUtils
            val dialog = MultiOptionDialog(act)
                .setTitleRes(R.string.qk)
                .setCustomView(dialogView)
                .setPositiveNegativeButtons(
                    dlgUtils.getStringRes(R.string.qk),
                    dlgUtils.getStringRes(R.string.d1)
                )
                .setListener(object : MultiOptionDialog.ActionListener() {
                    // If validation fails the dialog stays open with the error showing; it is
                    // dismissed only after a rename has been started.
                    override fun onPositiveClick(dialog:SizedDialog) {
                        if (validateFileName(name.getText().toString(), errorText)) {
                            CommonUtils.setKeyboardVisible(name, false)
                            renameFile(
                                name.getText().toString().trim(),
                                file
                            )
                            dialog.dismiss()
                        }
                    }
                })
            dialog.setCanceledOnTouchOutside(false)

            // Every way of closing the dialog, including the back key handler below, hides the
            // keyboard here.
            dialog.setOnDismissListener(DialogInterface.OnDismissListener { dialogInterface ->
                CommonUtils.setKeyboardVisible(name, false)
            })
            // Key code 4 is the back key
            dialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
                if (keyCode == 4) {
                    dialog.dismiss()
                    return@setOnKeyListener true
                }
                false
            }
            dlgUtils.show(dialog)
            // The text is set before the watcher is attached, so the watcher does not run for it
            // and the OK button stays disabled until the user edits.
            name.setText(file.username)
            name.requestFocus()
            // The 200 ms delay lets the dialog finish showing before the text is selected and the
            // keyboard is requested.
            name.postDelayed({ selectNameText(name,file) }, 200)
            var buttonOK = dialog.positiveButton
            name.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    textView: TextView?,
                    actionId: Int,
                    keyEvent: KeyEvent?
                ): Boolean {
                    return onNameEditorAction(buttonOK,textView, actionId, keyEvent)
                }
            })
            buttonOK?.setEnabled(false)
            name.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    if (buttonOK != null) {
                        var newNameTrimmed = editable.toString().trim { it <= ' ' }
                        var oldName:String? = file.username
                        if(oldName!=null)oldName=oldName.trim{ it <= ' '}
                        // Both names are trimmed before they are compared. With an old name of
                        // "Office", typing "Office " keeps OK disabled, while "Office2" enables
                        // it.
                        buttonOK.isEnabled = !TextUtils.isEmpty(editable)
                                && newNameTrimmed.equals(oldName) == false
                    }
                    // Any edit hides the error from a previous failed validation.
                    errorText.setVisibility(View.GONE)
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            })

        }
    }

    /**
     * Follows the same progress, IO and refresh sequence as removeFiles, but stores the new name
     * through updateShowName.
     */
    private fun renameFile(newName: String, file: FileSystem): Job {
        return launch {
            progressDialog?.scheduleShow()
            withContext(Dispatchers.IO) {
                LanServerStore.updateShowName(file, newName)
                EventBus.getDefault().post(RefreshEvent())
            }
            progressDialog?.hideWhenReady()
        }
    }

    // Rejects names containing characters that are not allowed in file names
    private fun validateFileName(newName: String, textView: TextView): Boolean {
        // The class matches any one of * \ / " : ? < > |. For example, "a:b" fails and "a-b"
        // passes.
        val matcher: Matcher = Pattern.compile("[*\\\\/\":?<>|]").matcher(newName)
        var valid = true
        if (matcher.find()) {
            textView.text =
                MyApplication.getInstance().getString(R.string.qn, "*\\/\":?<>|")
            valid = false
        }
        // A valid name also hides any earlier error.
        textView.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }

    private fun showSmbDetails(){
        if(activity is SortedActivity){
            var act=activity as SortedActivity
            var selected=act.driveList?:return
            var file=selected[0]?:return
            // Only SMB servers open a details dialog; other protocols do nothing.
            when(file.protocol){
                FileSystem.Protocol.SMB->{
                    SmbDialog(act, file as SmbRemoteStorage).show();
                }
                else->{
                }
            }
        }

    }



    /**
     * Lazy, so the value is created once on first use. If no activity is attached at that moment,
     * it stays null and progress is never shown.
     */
    private val progressDialog: DelayedProgressDialog? by lazy {
        createProgressDialog()
    }


    private fun createProgressDialog(): DelayedProgressDialog? {
        val act= activity?:return null
        val dialog = DelayedProgressDialog(act)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    // Action id 6 is the IME "done" action
    private fun onNameEditorAction(buttonOK: TextView?, textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Routes the done action through the OK button, so the same validation and rename path
        // runs. The event is consumed even when there is no button.
        if (actionId == 6) {
            if (buttonOK != null) {
                buttonOK.performClick()
            }
            return true
        }
        return false
    }

    private fun selectNameText(name: EditText, file: FileSystem) {
        // Selects the whole original name, from 0 to its length; a null username leaves the cursor
        // at 0. The keyboard is then shown for editing.
        name.setSelection(0, if (file.username == null) 0 else file.username!!.length)
        CommonUtils.setKeyboardVisible(name, true)
    }

}
