/*
 * Shows two rename dialogs, one for a single file and one for a batch, and hands the confirmed
 * renames to TaskService as parallel lists of source and target paths, with the intent extra
 * "code" set to 4. Both dialogs validate input through checkName, which can suspend for a
 * file-existence check, so validation runs inside the caller's coroutine scope. Target paths come
 * from buildRenamedFileFor, which picks a construction by the kind of FileItem. In the batch
 * dialog, the mutable names list is the shared state: two text watchers rewrite it from a pattern
 * and an extension, the adapter displays it, and the positive button validates it and turns it
 * into target paths.
 */
package app.util

import adapter.FileListAdapter
import app.dialog2.MultiOptionDialog
import analytics2.Analytics
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.FileUtils
import com.google.android.material.button.MaterialButton
import app.dialog.DelayedProgressDialog
import app.dialog.SizedDialog
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.operations.TaskService
import files.fileexplorer.filemanager.R
import filesystem.FileNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.NetworkFile
import app.model.UriDocumentFile
import task.TaskQueue
import app.util.DimenUtils
import app.util.CommonUtils.setKeyboardVisible
import java.io.File
import java.util.Collections
import java.util.regex.Pattern

class RenameUtils  {
    companion object {

    /**
     * Returns false and makes the error view visible when the name contains a forbidden character
     * or the trimmed name already exists in the item's parent. Otherwise it hides the error and
     * returns true. Callers later look for "*" in the error text to tell the forbidden-character
     * case from the existing-target case.
     */
    private suspend fun checkName(name: String, error: TextView, item: FileItem): Boolean {
        val m =
            Pattern.compile("[*\\\\/\":?<>|]").matcher(name)
        if (m.find()) {
            // The forbidden characters are passed as the format argument of the message, which is
            // what the callers' "*" check relies on.
            error.text = MyApplication.getInstance().getString(R.string.qn, "*\\/\":?<>|")
            error.visibility = View.VISIBLE
            return false
        }
        // A blank name is not reported as an error
        if (name.trim { it <= ' ' }.isEmpty()) {
            error.visibility = View.GONE
            return true
        }

        // Trimming drops every leading and trailing character up to and including the space, so
        // control characters are removed too, and the check runs against the trimmed name.
        val newFile = File(
            item.parent,
            name.trim { it <= ' ' })
        val file: Boolean
        // The existence check runs on the IO dispatcher, so this function must be called from a
        // coroutine.
        file = withContext(Dispatchers.IO) {
            // Example: renaming "/d/a.txt" to "/d/A.txt" gives original = true and notChange =
            // false, so the rename passes even if exists() reports the target as present.
            val original = item.absolutePath.equals(newFile.absolutePath, ignoreCase = true)
            val notChange = newFile.absolutePath.equals(item.absolutePath)
            // An existing target is accepted only when the name differs from the current one in letter case alone
            !newFile.exists() || (original && !notChange)

        }
        // Only the existing-target failure sets this message; the forbidden-character branch
        // returned earlier with its own text.
        if (!file) {
            error.setText(R.string.gm)
        }
        error.visibility = if (file) View.GONE else View.VISIBLE
        return file
    }


    /**
     * Builds the FileItem that the renamed entry will have, without touching storage. Paths
     * starting with "/" become a LocalFile in the same parent. Otherwise the item's type decides:
     * a cloud entry, a network node, or a document-Uri string.
     */
    private fun buildRenamedFileFor(
        item: FileItem,
        newName: String
    ): FileItem {
        val path = item.absolutePath
        return if (path.startsWith("/")) {
            val newFile = File(
                item.parent,
                newName
            )
            LocalFile(newFile)
        } else {
            if (item is CloudFile) {
                // The entry is cloned before its name is changed, so the original item keeps its
                // name. If entry is null, backup is null as well.
                val backup = item.entry?.clone().apply {
                    this?.name = newName
                }
                CloudFile(backup)
            } else if (item is NetworkFile) {
                // The network path is the parent joined to the new name with a single "/".
                NetworkFile(
                    FileNode(
                        item.lanFile.fileSystem,
                        item.parent + "/" + newName
                    )
                )
            } else {
                // The path is treated as an encoded Uri string and decoded, and the new string is
                // assembled from the decoded form.
                val decode = Uri.decode(item.absolutePath)

                // Keep everything up to the last path or volume separator and append the new name
                var treePath: String
                // Example: for "tree/primary:Docs/a.txt" the last "/" comes after the last ":", so
                // "tree/primary:Docs/" is kept. For "tree/primary:a.txt" the ":" comes last,
                // giving "tree/primary:".
                if (decode.lastIndexOf(":") < decode.lastIndexOf("/")) {
                    treePath = decode.substring(
                        0,
                        decode.lastIndexOf("/")
                    )
                    if (!treePath.endsWith("/")) {
                        treePath += "/"
                    }
                } else {
                    treePath = decode.substring(
                        0,
                        decode.lastIndexOf(":")
                    )
                    if (!treePath.endsWith(":")) {
                        treePath += ":"
                    }
                }
                // Here the new name is trimmed the same way checkName trims it before checking.
                val decode2 = treePath + newName.trim { it <= ' ' }
                val item1 = UriDocumentFile(decode2)
                // The display name is set explicitly with the trimmed name, because the item is
                // constructed only from the path string.
                item1.setDisplayName(newName.trim { it <= ' ' })
                item1
            }
        }
    }

    /**
     * Opens the single-file dialog. The confirm button starts disabled and is enabled by the text
     * watcher. Confirming validates the name and starts TaskService with one source path and one
     * target path.
     */
    fun rename(
        context: Context,
        file: FileItem,
        scope: CoroutineScope
    ) {
        val content = LayoutInflater.from(context).inflate(R.layout.hd, null, false)
        val edt = content.findViewById<EditText>(R.id.y0)
        val errorInfo = content.findViewById<TextView>(R.id.le)
        val extInfo = content.findViewById<View>(R.id.y1)
        // Despite its name, this holds the extension of the current path. The text watcher
        // compares it with the typed extension to show or hide the extension notice.
        val originName = FileUtils.getFileExtension(file.path)

        val dialog = MultiOptionDialog(context)
            .setTitleRes(R.string.qk)
            .setCustomView(content)
            .setPositiveNegativeButtons(
                context.getString(R.string.qk),
                context.getString(R.string.d1)
            )
            .setListener(object : MultiOptionDialog.ActionListener() {
                override fun onPositiveClick(dialog: SizedDialog) {
                    Analytics.trackEvent("RenameRate", "RenameStart")

                    // Validation can suspend, so it runs in the caller's scope. On failure the
                    // dialog stays open with the error visible.
                    scope.launch {

                    val newName = edt.text.toString()
                    val checkName =
                        checkName(newName, errorInfo, file)
                    if (checkName) {
                        setKeyboardVisible(edt, false)
                        // "list" and "extraList" are parallel single-element lists, the source
                        // path and the target path, and "code" is 4.
                        val intent = Intent(
                            context,
                            TaskService::class.java
                        )
                        intent.action = "com.filemamager.action_start"
                        intent.putStringArrayListExtra(
                            "list", ArrayList(
                                Collections.singletonList<String>(file.absolutePath)
                            )
                        )

                        intent.putStringArrayListExtra(
                            "extraList",
                            ArrayList(
                                Collections.singletonList<String>(
                                    buildRenamedFileFor(file, edt.text.toString())
                                        .absolutePath
                                )
                            )
                        )
                        intent.putExtra("code", 4)
                        context.startService(intent)
                        dialog.dismiss()
                    } else {
                        // The error text that checkName just set decides which analytics event is
                        // sent.
                        val text = errorInfo.text
                        if (text.contains("*")) {
                            Analytics.trackEvent("RenameRate", "Invalid")
                        } else {
                            Analytics.trackEvent("RenameRate", "ExistFailed")
                        }
                    }

                    }
                }

            })

        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { setKeyboardVisible(edt, false) }
        // Key, selection and button setup happens after the dialog is shown.
        DlgUtils.showSafely(dialog)
        dialog.setOnKeyListener { _, keyCode, _ ->
            if ((keyCode) == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                return@setOnKeyListener true
            }
            false
        }
        edt.setText(file.name)
        edt.requestFocus()
        // After 200 ms the base name is selected and the keyboard is opened. Example: for a
        // LocalFile at "/sdcard/report.pdf" the selection covers "report", 0 to 6.
        edt.postDelayed({
            // Select the name without its extension, or the whole name of a folder
            if (file.isDirectory) {
                edt.setSelection(0, file.name.length)
            } else {
                edt.setSelection(0, FileUtils.getFileNameNoExtension(if (file is LocalFile) (file as LocalFile).toJavaFile().absolutePath else file.name).length)
            }
            setKeyboardVisible(edt, true)
        }, 200)
        // Without a positive button, the IME action and the text watcher are never installed.
        val positiveButton = dialog.getPositiveButton() ?: return
        edt.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                positiveButton.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        // The button stays disabled until the text watcher runs, so the unedited name cannot be
        // submitted.
        positiveButton.isEnabled = false
        edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
             scope.launch {

                 val newInputName = FileUtils.getFileExtension(s.toString())
                 // Example: editing "a.txt" into "a.pdf" makes the extension notice visible.
                 // Changing it back to "a.txt" hides it again.
                 extInfo.visibility = if (newInputName == originName) View.GONE else View.VISIBLE

                 val nameWithOutExt = withContext(Dispatchers.IO) {
                     // Input is trimmed on non-primary paths only. The comparison below trims both
                     // sides again in any case.
                     if (!StorageUtils.isPrimaryPath(file.absolutePath)) {
                         s.toString().trim { it <= ' ' }
                     } else {
                         s.toString()
                     }
                 }
                 // Example: for "a.txt", typing "a.txt " keeps the button disabled, while "b.txt"
                 // enables it. Any edit also hides an earlier error.
                 positiveButton.isEnabled =
                     !TextUtils.isEmpty(s) && nameWithOutExt.trim { it <= ' ' } != file.name.trim{it<=' '}
                 errorInfo.visibility = View.GONE
             }
            }
        })

    }

    /**
     * Opens the batch dialog. names starts as the current file names and is rewritten by the
     * pattern and extension watchers. On confirm, each entry is validated against the file at the
     * same index and turned into a target path. progress may be null, in which case no progress is
     * shown.
     */
    fun batchRename(
        context: Context,
        selectedFileList: List<FileItem>,
        scope: CoroutineScope,
        progress: DelayedProgressDialog?
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.b5, null, false)
        val edt = view.findViewById<EditText>(R.id.y0)
        edt.setRawInputType(InputType.TYPE_CLASS_TEXT)
        edt.setImeActionLabel(context.getString(R.string.fr), EditorInfo.IME_ACTION_DONE)
        edt.setImeOptions(EditorInfo.IME_ACTION_DONE)
        // These views are resolved lazily and are used only when every file shares one extension.
        val previewLayout = lazy { view.findViewById<View>(R.id.k8) }
        val edtLayout = lazy { view.findViewById<EditText>(R.id.lj) }
        val errorText = view.findViewById<TextView>(R.id.le)
        val originalButton = view.findViewById<MaterialButton>(R.id.ca)
        val numberButton = view.findViewById<MaterialButton>(R.id.c_)
        val fileListView = view.findViewById<RecyclerView>(R.id.eo)
        val extInfo = view.findViewById<View>(R.id.y1)
        fileListView.setLayoutManager(LinearLayoutManager(context))
        val animator = fileListView.getItemAnimator()
        if (animator is SimpleItemAnimator) {
            animator.setSupportsChangeAnimations(false)
        }
        // True while every selected file has the same non-blank extension
        var allHaveNoExt = true
        var ext = ""
        val names: MutableList<String> = ArrayList()
        // The first file sets ext, and each later file keeps the flag only if its extension equals
        // ext and is non-blank. Example: "a.jpg" and "b.jpg" give true with ext "jpg"; "a.jpg" and
        // "b.png" give false. With a single file, the flag stays true.
        for (i in selectedFileList.indices) {
            val name = selectedFileList[i].name
            val currentExt = lazy { FileUtils.getFileExtension(name) }
            if (i == 0) {
                ext = currentExt.value
            } else if (allHaveNoExt) {

                val b = currentExt.value

                allHaveNoExt = ext == b &&b.isNotBlank()
            }
            // Files without a name are left out of names, so the list can be shorter than
            // selectedFileList.
            if (name != null) {
                names.add(name)
            }
        }

        // With a shared extension, the extension field is shown and pre-filled with it, so the
        // user can change every extension at once.
        if (allHaveNoExt) {
            previewLayout.value.visibility= View.VISIBLE
            edtLayout.value.visibility = View.VISIBLE
            edtLayout.value.setText(ext)
        }
        val fileListAdapter = FileListAdapter()
        fileListAdapter.setItems(names)
        fileListView.setAdapter(fileListAdapter)
        val dialog = MultiOptionDialog(context)
            .setCustomView(view)
            .setPositiveNegativeButtons(
                context.getString(R.string.qk),
                context.getString(R.string.d1)
            )
            .setListener(object : MultiOptionDialog.ActionListener() {

                override fun onPositiveClick(dialog: SizedDialog) {
                    // The first generated name is compared with the original shared extension to
                    // record whether the extension was changed.
                    val currentExt = names.getOrNull(0)?.let { FileUtils.getFileExtension(it) }

                    if (currentExt != ext) {
                        Analytics.trackEvent("BatchRename", "RenameExtension")
                    }
                    Analytics.trackEvent("BatchRename", "RenameStart")
                    scope.launch {

                        // The progress dialog is scheduled rather than shown at once, because
                        // every name may be checked on the IO dispatcher.
                        if (progress != null) {
                            progress.setMessageRes(R.string.qp)
                            progress.scheduleShow()
                        }

                    var res = true

                    // The loop stops at the first invalid name, so errorText holds that name's
                    // message.
                    for (i in names.indices) {

                        val haveName = checkName(names[i], errorText, selectedFileList[i])
                        if (!haveName) {
                            res = false
                            break
                        }

                    }
                    if (!res) {
                        val text = errorText.text
                        if (text.contains("*")) {
                            Analytics.trackEvent("BatchRename", "Invalid")
                        } else {
                            Analytics.trackEvent("BatchRename", "ExistFailed")
                        }
                    }

                    if (progress != null) {
                        progress.hideWhenReady()
                    }

                    if (res) {
                        setKeyboardVisible(edt, false)
                        // Source paths and target paths are built in the same order, so index i of
                        // one list matches index i of the other.
                        val sourcePaths: MutableList<String> = ArrayList()
                        for (file in selectedFileList) {
                            sourcePaths.add(file.absolutePath)
                        }
                        val newPaths: MutableList<String> = ArrayList()
                        for (i in selectedFileList.indices) {
                            newPaths.add(
                                buildRenamedFileFor(
                                    selectedFileList[i],
                                    names[i]
                                ).absolutePath
                            )
                        }
                        val intent = Intent(
                            context,
                            TaskService::class.java
                        )
                        intent.action = "com.filemamager.action_start"
                        // Large batches are handed over through the task queue instead of intent extras
                        if (selectedFileList.size > 500) {
                            TaskQueue.clear()
                            TaskQueue.setSources(sourcePaths)
                            TaskQueue.setTargets(newPaths)

                        } else {
                            intent.putStringArrayListExtra(
                                "list",
                                ArrayList(sourcePaths)
                            )
                            intent.putStringArrayListExtra(
                                "extraList",
                                ArrayList(newPaths)
                            )
                        }
                        intent.putExtra("code", 4)
                        context.startService(intent)
                        dialog.dismiss()
                    }

                    }
                }
            })

        // On screens at least 1800 px tall, the dialog gets a vertical margin of 15%. Example:
        // 2000 px gives a margin of 300.
        val screenHeight = DimenUtils.getScreenHeight()
        if (screenHeight >= 1800) {
            dialog.setVerticalMargin((screenHeight * 0.15).toInt())
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { setKeyboardVisible(edt, false) }
        DlgUtils.showSafely(dialog)
        Analytics.trackEvent("BatchRename", "BatchRenameShow")
        dialog.setOnKeyListener { _, keyCode, _ ->
            if ((keyCode) == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                return@setOnKeyListener true
            }
            false
        }
        edt.requestFocus()
        // The keyboard opens 200 ms after focus is requested, the same delay the single-file
        // dialog uses.
        edt.postDelayed({ setKeyboardVisible(edt, true) }, 200)
        val positiveButton = dialog.getPositiveButton()
        if (positiveButton == null) {
            return
        }
        edt.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                positiveButton.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        // The button stays disabled until one of the watchers enables it.
        positiveButton.isEnabled = false
        if (allHaveNoExt) {
            // Rebuilds every name from the main pattern and the newly typed extension. Example:
            // for "a.jpg" and "b.jpg", an empty pattern with "png" gives "a.png" and "b.png".
            // "img_##" gives "img_1.png" and "img_2.png". "x" gives "x1.png" and "x2.png". An
            // empty extension drops the dot.
            edtLayout.value.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    scope.launch {


                        val inputText = edt.text.toString()
                        val trim = inputText.trim { it <= ' ' }
                        val seqReplaced = trim.contains("<>")
                        val hasReplace = trim.contains("##")
                        val ext1 = s.toString()
                        // Names are computed on the Default dispatcher and written into the shared
                        // list in place. The adapter is notified afterwards on the launching
                        // context.
                        withContext(Dispatchers.Default) {
                            for (i in names.indices) {
                                val baseName = selectedFileList[i].name ?: continue
                                val newName =
                                    if (trim.isEmpty()) {
                                        FileUtils.getFileNameNoExtension(baseName) + (if (ext1.isEmpty()) "" else ".") + ext1
                                    } else {
                                        val nameWithOutExt = if (!seqReplaced && !hasReplace) {
                                            trim + (i + 1)
                                        } else {
                                            val nameNoExt = FileUtils.getFileNameNoExtension(baseName)
                                            trim.replace("<>", nameNoExt)
                                                .replace("##", "" + (i + 1))
                                        }
                                        if (ext1.isEmpty()) nameWithOutExt else "$nameWithOutExt.$ext1"
                                    }
                                names[i] = newName
                            }
                        }
                        // A token button is disabled and dimmed once the pattern already contains
                        // its token.
                        val replaceEnable = trim.contains("<>")
                        originalButton.isEnabled = !replaceEnable
                        originalButton.alpha = if (originalButton.isEnabled) 1.0f else 0.3f
                        val numEnable = trim.contains("##")
                        numberButton.isEnabled = !numEnable
                        numberButton.alpha = if (numberButton.isEnabled) 1.0f else 0.3f
                        fileListAdapter.notifyItemRangeChanged(0, names.size)
                        // Unlike the pattern watcher, this enables confirming with an empty
                        // pattern as long as the extension differs from the original.
                        positiveButton.isEnabled = trim.isNotEmpty() || ext != ext1
                        extInfo.visibility = if (ext == ext1) View.GONE else View.VISIBLE
                        errorText.visibility = View.GONE
                    }
                }
            })
        }
        // Inserting a token edits edt, which fires the pattern watcher and regenerates the names.
        originalButton.setOnClickListener { _: View? ->
            Analytics.trackEvent("BatchRename", "AddOriginal")
            setText(edt, "<>")
        }
        numberButton.setOnClickListener { _: View? ->
            Analytics.trackEvent("BatchRename", "AddNumder")
            setText(edt, "##")
        }
        // Rebuilds the names from the typed pattern. The extension comes from the shared field
        // when one exists, and from each file's own extension otherwise. Example: "<>_##" applied
        // to "cat.jpg" at index 0 gives "cat_1.jpg".
        edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {

                scope.launch {

                    val text = s.toString()
                    val trim = text.trim { it <= ' ' }
                    val seqReplaced = trim.contains("<>")
                    val hasReplace = trim.contains("##")

                    withContext(Dispatchers.Default) {
                        for (i in names.indices) {

                            val baseName = selectedFileList[i].name ?: continue

                            // An empty pattern leaves the previous names untouched
                            if (trim.isNotEmpty()) {

                                // This local ext shadows the outer shared extension, which is not
                                // changed here.
                                var ext = if (allHaveNoExt) {
                                    edtLayout.value.text.toString()
                                } else {
                                    FileUtils.getFileExtension(baseName)
                                }
                                val nameWithOutExt = if (!hasReplace && !seqReplaced) {
                                    trim + (i + 1)
                                } else {
                                    val name = FileUtils.getFileNameNoExtension(baseName)
                                    trim.replace("<>", name).replace("##", "" + (i + 1))
                                }

                                val newName = if (ext.isEmpty()) nameWithOutExt else "$nameWithOutExt.$ext"

                                names[i] = newName
                            }

                        }
                    }
                    val replaceEnable = trim.contains("<>")
                    originalButton.isEnabled = !replaceEnable
                    originalButton.alpha = if (originalButton.isEnabled) 1.0f else 0.3f
                    val numEnable = trim.contains("##")
                    numberButton.isEnabled = !numEnable
                    numberButton.alpha = if (numberButton.isEnabled) 1.0f else 0.3f
                    fileListAdapter.notifyItemRangeChanged(0, names.size)
                    // Here confirming needs a non-blank pattern, whatever the extension field
                    // holds.
                    positiveButton.isEnabled = !TextUtils.isEmpty(trim)
                    errorText.visibility = View.GONE
                }
            }
        })
    }

    /** Puts a pattern token ("<>" original name, "##" number) in place of the selection. */
    private fun setText(edit: EditText, token: String) {
        // A missing selection (-1) is clamped to 0, and a backward selection is put in order.
        // Example: a selection from 5 back to 2 is replaced over the range 2 to 5.
        val start = maxOf(edit.selectionStart, 0)
        val end = maxOf(edit.selectionEnd, 0)
        edit.text.replace(minOf(start, end), maxOf(start, end), token)
    }

    }
}
