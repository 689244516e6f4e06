/*
 * Shows a text file as an editable list in which each RecyclerView row holds one line of the file
 * in its own EditText, with loading and saving done through DocViewViewModel. onCreateView
 * inflates the binding and reads the FileItem argument. onViewCreated then sets up the list,
 * observes the view model's status and content, and starts the first load. Edits flow from
 * LineTextWatcher and the backspace key listener straight into the adapter's item list, and each
 * edit sets the shared changed flag, which drives the Save button's state and the unsaved-changes
 * prompt on back press. Saving, reloading in another encoding and the permission retry all go back
 * through the view model, whose status updates return through the observer.
 */
package app.docview

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseListAdapter
import app.adapter.ItemViewHolder
import app.binding.FrameListBinding
import app.model.FileItem
import app.util.DlgUtils
import app.util.RatingHelper
import app.util.ThemeManager
import app.util.DimenUtils
import analytics2.Analytics
import docview.DocViewViewModel
import docview.LoadStatus
import app.dialog2.MultiOptionDialog
import fragment.ScopedToolbarFragment
import fragment.ScrollShadowListener
import format2.ToastUtils2
import event.RefreshEvent
import org.greenrobot.eventbus.EventBus
import app.dialog.DelayedProgressDialog
import app.dialog.PermissionUI
import app.dialog.RecyclerViewHelper
import app.dialog.SizedDialog
import app.util.CommonUtils
import listener.BackPressHandler
import backpress.BackPressOwner
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlin.jvm.internal.Ref

/**
 * The fragment registers as a back-press handler with the host, so it can intercept leaving with
 * unsaved edits, and as the PermissionUI result listener, so it can retry a save once access is
 * granted.
 */
class DocViewFragment : ScopedToolbarFragment(), BackPressHandler,
    PermissionUI.ResultListener {

    private val viewModel by viewModels<DocViewViewModel>()
    private val adapter by lazy { LineAdapter(this) }
    private val helper: PermissionUI by lazy { PermissionUI(this) }
    /**
     * Created in initViews once an activity exists; scheduleShow shows it only after a delay, and
     * each non-progress status handled in observeData hides it with hideWhenReady.
     */
    private var progressDialog: DelayedProgressDialog? = null
    private var findHelper: ScrollShadowListener? = null
    private var fileItem: FileItem? = null
    /**
     * editMode decides whether focusing a row opens the soft keyboard; changed is true from the
     * first edit until a SAVED status and decides whether Save is enabled and whether back press
     * asks to save.
     */
    private var editMode = false
    private var changed = false
    /**
     * Both are set in onPrepareOptionsMenu from the menu items' action views and stay null until
     * the menu is prepared, hence the safe calls wherever they are touched.
     */
    private var editActionView: AppCompatImageView? = null
    private var saveActionView: AppCompatImageView? = null
    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! use relies on running
     * inside that window.
     */
    private var binding: FrameListBinding? = null
    override fun getLayoutId() = R.layout.cs

    /**
     * Runs from onCreateView before onViewCreated; without a FileItem argument the fragment shows
     * an error toast and finishes the host instead of loading anything.
     */
    override fun initViews(view: View) {
        val activity = activity
        fileItem = arguments?.getSerializable("file") as? FileItem
        if (fileItem != null) {
            // The editor's menu (Edit, Save, Encoding) shows in the host's action bar.
            setHasOptionsMenu(true)
            if (activity is BackPressOwner) {
                activity.addBackPressHandler(this)
            }
        } else {
            ToastUtils2.show(R.string.nj)
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is set up when no file was found, since the host is already finishing.
        if (fileItem != null) {
            initViews()
            observeData()
            // The first load passes the charset the view model currently holds, the same nullable
            // value for which save and chooseEncoding fall back to UTF-8.
            viewModel.loadText(fileItem!!, viewModel.charsetLiveData.value)
        }
    }

    private fun initViews() {
        progressDialog = activity?.let { DelayedProgressDialog(it) }
        progressDialog?.setCanceledOnTouchOutside(false)
        findHelper = ScrollShadowListener(binding!!.divider)
        findHelper!!.setShadowVisible(true)
        // The list background is set in code only on API 21 and 22, with updateBackground picking
        // the colour from editMode.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
            || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            updateBackground()
        }
        val lmr = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
        lmr.setAutoMeasureEnabled(true)
        binding!!.recyclerList.layoutManager = lmr
        binding!!.recyclerList.adapter = adapter
        RecyclerViewHelper.setup(binding!!.recyclerList)
    }

    private fun observeData() {
        // LOADING and SAVING only schedule the delayed progress dialog; every other handled status
        // hides it and reports the outcome with a toast or, for a permission denial, an
        // explanation.
        viewModel.statusLiveData.observe(viewLifecycleOwner) { status ->
            when (status) {
                LoadStatus.LOADING -> {
                    progressDialog?.setMessageRes(R.string.kr)
                    progressDialog?.scheduleShow()
                }
                LoadStatus.SAVING -> {
                    progressDialog?.setMessageRes(R.string.ru)
                    progressDialog?.scheduleShow()
                }
                // A successful save clears changed and greys Save out again: alpha 0.2 while
                // disabled, 1.0 while enabled.
                LoadStatus.SAVED -> {
                    progressDialog?.hideWhenReady()
                    ToastUtils2.show(R.string.uc)
                    changed = false
                    saveActionView?.isEnabled = changed
                    saveActionView?.alpha = if (changed) 1.0f else 0.2f
                }
                LoadStatus.ERROR -> {
                    progressDialog?.hideWhenReady()
                    ToastUtils2.show(R.string.u9)
                }
                LoadStatus.SAVE_ERROR -> {
                    progressDialog?.hideWhenReady()
                    ToastUtils2.show(R.string.rs)
                }
                LoadStatus.SAVE_THIRD_DENY -> {
                    progressDialog?.hideWhenReady()
                    ToastUtils2.show(R.string.p1)
                }
                // The fragment sets itself as PermissionUI's listener before explaining the
                // request for the file's path, so the outcome arrives in onPermissionGranted or
                // onPermissionFailed.
                LoadStatus.PERMISSION_DENY -> {
                    progressDialog?.hideWhenReady()
                    helper.listener = this
                    helper.showExplanation(fileItem?.absolutePath2)
                }
                else -> {}
            }
        }

        // Each delivered line list replaces the adapter's items and redraws the whole list; it
        // also posts a RefreshEvent with OPEN and calls RatingHelper.increaseRateAttempts, so a
        // reload in another encoding does both again.
        viewModel.contentLiveData.observe(viewLifecycleOwner) { lines ->
            RatingHelper.increaseRateAttempts()
            EventBus.getDefault().post(RefreshEvent(RefreshEvent.EventAction.OPEN))
            adapter.setItems(lines)
            adapter.notifyDataSetChanged()
            progressDialog?.hideWhenReady()
        }
    }

    /**
     * Each item is one line string. focusPosition and cursorPosition carry a pending caret
     * placement from a backspace join into the next bind of that row, with -1 meaning nothing is
     * pending.
     */
    inner class LineAdapter(private val docViewFragment: DocViewFragment) : BaseListAdapter<String>() {
        private var focusPosition = -1
        private var cursorPosition = 0
        /**
         * One callback instance is shared by every row for both the insertion and the selection
         * action modes.
         */
        private val actionCallback = LineActionCallback(this@DocViewFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dv, parent, false)
            return LineViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            if (holder is LineViewHolder) {
                // A single-line document gets an edit box at least 50 lines tall; with more lines,
                // each row is only as tall as its text.
                if (this.itemCount == 1) {
                    holder.getEditText().minLines = 50
                } else {
                    holder.getEditText().minLines = 1
                }
                // The text set below must not be treated as a user edit
                holder.setSuppressed(true)
                holder.setLinePosition(position)
                // Rows can take focus in view mode too, but the keyboard opens on focus only while
                // editMode is on; the edit toggle rebinds all rows so this is reapplied.
                holder.getEditText().setShowSoftInputOnFocus(docViewFragment.editMode)
                // customInsertionActionModeCallback exists only from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.getEditText().customInsertionActionModeCallback = actionCallback
                }
                holder.getEditText().customSelectionActionModeCallback = actionCallback
                holder.getEditText().setTextKeepState(getItem(position))
                // The pending focus is consumed by the first bind of the target row, which takes
                // focus and moves the caret to cursorPosition, then resets focusPosition to -1.
                if (focusPosition != -1) {
                    if (focusPosition == position) {
                        holder.getEditText().requestFocus()
                        holder.getEditText().setSelection(cursorPosition)
                        focusPosition = -1
                    }
                }
            }
        }

        override fun onViewAttachedToWindow(holder: ItemViewHolder) {
            super.onViewAttachedToWindow(holder)
            if (holder is LineViewHolder) {
                holder.getEditText().isEnabled = false
                holder.getEditText().isEnabled = true
            }
        }

        fun setFocusPosition(pos: Int) {
            focusPosition = pos
        }

        fun setCursorPosition(position: Int) {
            cursorPosition = position
        }

        inner class LineViewHolder(item: View) : ItemViewHolder(item) {
            /**
             * position is the adapter index from the last bind, which LineTextWatcher uses to pick
             * the item to overwrite; suppressed is set just before each programmatic setText.
             */
            private var position = -1
            private var suppressed = false
            private val editText = getView(R.id.kt) as EditText

            init {
                // Only key-down events of the two delete keys are handled; every other key passes
                // through by returning false.
                editText.setOnKeyListener(fun(_: View?, keyCode: Int, event: KeyEvent): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                        // Only a caret at offset 0 with no selection triggers the join, and the
                        // key is consumed even on the first line, where nothing is changed.
                        if (editText.selectionStart == 0 && editText.selectionEnd == 0) {
                            // Backspace at the start of a line joins it onto the previous line
                            val index = binding!!.recyclerList.getChildAdapterPosition(itemView)
                            // The position comes from the RecyclerView rather than the bound
                            // position, and the range check skips a row no longer in the adapter,
                            // which reports -1.
                            if (index >= 0 && index < adapter.getItems().size) {
                                if (index > 0) {
                                    changed = true
                                    saveActionView?.isEnabled = changed
                                    saveActionView?.alpha = if (changed) 1.0f else 0.2f
                                    focusPosition = index - 1
                                    cursorPosition = adapter.getItems()[focusPosition].length
                                    adapter.getItems()[focusPosition] += adapter.getItems()[index]
                                    adapter.getItems().removeAt(index)
                                    adapter.notifyItemChanged(focusPosition)
                                    adapter.notifyItemRemoved(index)
                                    // Rebinding every row after the removed one updates each
                                    // holder's stored line position to its new, one-lower index.
                                    adapter.notifyItemRangeChanged(index, adapter.getItems().size - index)
                                }
                            }
                            return true
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && event.action == KeyEvent.ACTION_DOWN) {
                        // Forward delete is consumed when the caret is at the end of the line, so
                        // it never reaches into the next row; elsewhere it deletes normally.
                        return editText.selectionStart == editText.length()
                    }
                    return false
                })

                editText.addTextChangedListener(LineTextWatcher(this))
            }

            fun getEditText() = editText

            fun getLinePosition() = position

            fun setLinePosition(p: Int) {
                position = p
            }

            fun isSuppressed() = suppressed

            fun setSuppressed(s: Boolean) {
                suppressed = s
            }
        }
    }

    /**
     * Writes a row's text back into the adapter's list at the holder's bound position; a change
     * caused by onBindViewHolder's setText is skipped once and clears the suppressed flag.
     */
    inner class LineTextWatcher(private val holder: LineAdapter.LineViewHolder) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (holder.isSuppressed()) {
                holder.setSuppressed(false)
                return
            }

            val str = s.toString()
            // Comparing with the stored line first means a text change that leaves the line equal
            // does not mark the document as changed.
            if (adapter.getItems()[holder.getLinePosition()] != str) {
                changed = true
                saveActionView?.isEnabled = changed
                saveActionView?.alpha = if (changed) 1.0f else 0.2f
                adapter.getItems()[holder.getLinePosition()] = str
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * True only when the host is a DocViewActivity whose loading flag is set.
     */
    private fun isHostDocActivity(): Boolean {
        val activity = activity
        return if (activity is DocViewActivity) {
            activity.loading
        } else {
            false
        }
    }

    /**
     * Hands the view model a copy of the lines, so later edits do not alter the list being saved;
     * the charset falls back to UTF-8. isReadOnly is stored on the view model, where
     * onPermissionGranted reads it back for a retry.
     */
    private fun save(isReadOnly: Boolean = false) = launch {
        val lines = ArrayList(adapter.getItems())
        viewModel.readOnly = isReadOnly
        val encoding = viewModel.charsetLiveData.value ?: StandardCharsets.UTF_8
        viewModel.saveText(fileItem!!, lines, encoding)

        // A plain save from the menu stops here; the rest runs only for save(true) from the
        // back-press dialog while the host is not loading.
        if (!isReadOnly || isHostDocActivity()) {
            return@launch
        }

        val isSave = withContext(Dispatchers.IO) {
            var result: Boolean
            do {
                result = true
                if (changed && fileItem != null) {
                    result = false
                }
            } while (false)
            result
        }
        if (isSave) {
            activity?.finish()
        }
    }

    private fun updateBackground() {
        if (editMode) {
            binding!!.recyclerList.setBackgroundColor(ThemeManager.getThemeColor(R.attr.hm))
        } else {
            binding!!.recyclerList.setBackgroundColor(ThemeManager.getThemeColor(R.attr.g3))
        }
    }

    /**
     * Builds the charset list off the main thread, then shows a single-choice dialog with the
     * current encoding preselected.
     */
    private fun chooseEncoding() {
        launch {
            val charset = viewModel.charsetLiveData.value ?: StandardCharsets.UTF_8
            val activity = activity ?: return@launch
            val selection = Ref.IntRef().apply { element = -1 }
            val options = withContext(Dispatchers.Default) {
                val values = ArrayList<String>()
                // any with a predicate that always returns false simply walks every available
                // charset. US-ASCII is listed as ISO-8859-1, and UTF-16 and UTF-16BE both as
                // UTF-16LE, so names can repeat; selection ends on the last entry whose charset
                // equals the current one, or stays -1.
                Charset.availableCharsets().any { (k, v) ->
                    when (k) {
                        "US-ASCII" -> values.add("ISO-8859-1")
                        "UTF-16" -> values.add("UTF-16LE")
                        "UTF-16BE" -> values.add("UTF-16LE")
                        else -> values.add(k)
                    }
                    if (charset == v) {
                        selection.element = values.size - 1
                    }
                    false
                }
                values
            }

            DlgUtils.show(
                MultiOptionDialog(activity)
                    .setTitleRes(R.string.s_)
                    .setOptions(options.toTypedArray(), selection.element, true
                    ) { dialog, which ->
                        val option = options[which]
                        val selectedCharset = Charset.forName(option)
                        // Picking a different encoding while there are unsaved edits asks for
                        // confirmation first; otherwise the file reloads at once in the picked
                        // charset, even when the preselected option is picked again.
                        if (which != selection.element) {
                            if (changed) {
                                selectEncoding(selectedCharset)
                                dialog.dismiss()
                                return@setOptions
                            } else {
                                Analytics.trackEvent("TextEditorClick", "SelectEncoding/success")
                            }
                        }
                        dialog.dismiss()
                        viewModel.loadText(fileItem!!, selectedCharset)
                    }
                    .setPositiveButton(DlgUtils.getStringRes(R.string.d1))
            )
        }
    }

    /**
     * Only the negative button reloads in the new charset, which replaces the edited lines with
     * the reloaded content.
     */
    private fun selectEncoding(value: Charset) {
        val activity = activity ?: return
        DlgUtils.show(
            MultiOptionDialog(activity)
                .setTitleRes(R.string.fo)
                .setMessage(DlgUtils.getStringRes(R.string.d4))
                .setPositiveNegativeButtons(DlgUtils.getStringRes(R.string.d1),
                    DlgUtils.getStringRes(R.string.o8)
                )
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onNegativeClick(dialog: SizedDialog) {
                        Analytics.trackEvent("TextEditorClick", "SelectEncoding/success")
                        viewModel.loadText(fileItem!!, value)
                        super.onNegativeClick(dialog)
                    }
                })
        )
    }

    /**
     * Consumes the back press only when there are unsaved edits; the dialog then either saves
     * through save(true) or finishes the host without saving.
     */
    override fun onBackPressed(): Boolean {
        if (changed) {
            val activity = activity ?: return false
            DlgUtils.show(MultiOptionDialog(activity)
                .setMessage(DlgUtils.getStringRes(R.string.gp))
                .setDividerVisible(true)
                .setPositiveNegativeButtons(DlgUtils.getStringRes(R.string.rr),
                    DlgUtils.getStringRes(R.string.ns)
                )
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        save(true)
                        super.onPositiveClick(dialog)
                    }

                    override fun onNegativeClick(dialog: SizedDialog) {
                        super.onNegativeClick(dialog)
                        activity.finish()
                    }
                })
            )
            return true
        }
        return false
    }

    /**
     * Unregisters from the host before dropping the binding, so back presses no longer reach this
     * fragment once its view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity
        if (activity is BackPressOwner) {
            activity.removeBackPressHandler(this)
        }
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Toggling edit mode rebinds every row so the keyboard setting follows the new mode,
            // hides any open keyboard, and shrinks the icon's bottom padding from 8dp to 1dp while
            // editing.
            R.id.ks -> {
                editMode = !editMode
                if (editMode) {
                    Analytics.trackEvent("TextEditorClick", "Edit")
                    ToastUtils2.show(R.string.g5)
                }
                binding!!.recyclerList.isSelected = editMode
                editActionView?.isSelected = editMode
                if (editMode) {
                    editActionView?.setPaddingRelative(DimenUtils.dpToPx(8f), DimenUtils.dpToPx(8f),
                        DimenUtils.dpToPx(8f), DimenUtils.dpToPx(1f)
                    )
                } else {
                    editActionView?.setPaddingRelative(DimenUtils.dpToPx(8f), DimenUtils.dpToPx(8f),
                        DimenUtils.dpToPx(8f), DimenUtils.dpToPx(8f)
                    )
                }
                adapter.notifyDataSetChanged()
                activity?.currentFocus?.let { CommonUtils.setKeyboardVisible(it, false) }
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    updateBackground()
                }
            }
            R.id.yw -> {
                Analytics.trackEvent("TextEditorClick", "Save")
                save()
            }
            R.id.l9 -> {
                Analytics.trackEvent("TextEditorClick", "Encoding")
                chooseEncoding()
            }
            R.id.ru -> Analytics.trackEvent("TextEditorClick", "More")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first means items already in the menu are removed rather than duplicated by the
        // inflate.
        menu.clear()
        inflater.inflate(R.menu.m, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Edit and Save use custom action views whose image clicks are routed back into
     * onOptionsItemSelected; each time the menu is prepared, the Save view takes its enabled state
     * and alpha from changed.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val editItem = menu.findItem(R.id.ks)
        editItem.actionView?.findViewById<AppCompatImageView>(R.id.re)?.let {
            editActionView = it
            it.setOnClickListener {
                onOptionsItemSelected(editItem)
            }
        }
        val saveItem = menu.findItem(R.id.yw)
        saveItem.actionView?.findViewById<AppCompatImageView>(R.id.re)?.let {
            saveActionView = it
            it.isEnabled = changed
            it.alpha = if (changed) 1.0f else 0.2f
            it.setImageResource(R.drawable.nv)
            it.setOnClickListener {
                onOptionsItemSelected(saveItem)
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("TextEditor")
    }

    /**
     * The binding is inflated before initViews runs, so the later setup in onViewCreated can rely
     * on it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FrameListBinding.inflate(inflater, container, false)
        initViews(binding!!.root)
        return binding!!.root
    }

    override fun onPermissionGranted(accessUri: Uri) {
        // Retries with the readOnly value the interrupted save stored, so a save started from the
        // back-press dialog still takes its finish path.
        save(viewModel.readOnly)
    }

    override fun onPermissionFailed() {
        // A failed grant surfaces as the ordinary save-error toast through the status observer.
        viewModel.statusLiveData.value = LoadStatus.SAVE_ERROR
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry an Intent are forwarded to PermissionUI.
        if (data != null) {
            helper.onActivityResult(requestCode, resultCode, data)
        }
    }
}
