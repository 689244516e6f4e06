package fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import analytics2.Analytics
import analytics2.ViewConfig
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.archive.ArchiveEntry
import app.db.SortRuleStore
import app.dialog.DelayedProgressDialog
import app.dialog.LayoutChoiceDialog
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import event.FileListRefreshEvent
import event.ViewTypeChangedEvent
import app.storage.MediaItem
import app.util.PrefStore
import app.util.SortHelper
import com.google.android.material.textfield.TextInputLayout
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import items.FlaggedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class ZipExploreFragment : Fragment() {

    class ZipViewOptions : LayoutChoiceDialog.ChoiceListener {

        override val index: Int
            get() = PrefStore.getInt2("view_type_zip", 0)

        override val selection: Int
            get() = PrefStore.getInt2("view_icon_size_zip", if (index == 0) ViewConfig.instance.viewIconSize else 1)

        override fun onChoiceConfirmed(viewType: Int, iconSize: Int) {
            val mode = if (viewType == 1) "Grid" else "List"
            val size = if (iconSize == 0) "Smaller" else "Bigger"
            // For example, viewType 1 and iconSize 0 log "Grid_Smaller_Archives"; any viewType
            // other than 1 counts as List.
            Analytics.trackEvent("View", "${mode}_${size}_Archives")
            PrefStore.putInt2("view_type_zip", viewType)
            PrefStore.putInt2("view_icon_size_zip", iconSize)
            // Posted only after both values are stored, so listeners read the new choice.
            EventBus.getDefault().post(ViewTypeChangedEvent())
        }
    }

    private inner class ZipRenameCallback(private val layout: TextInputLayout, private val entry: MediaItem?) : MultiOptionDialog.ActionListener() {

        override fun onNegativeClick(dialog: SizedDialog) {
            super.onNegativeClick(dialog)
            // A null entry means the password was for the whole archive, so cancelling leaves
            // nothing to show and closes the activity.
            if (entry == null) {
                activity?.finish()
            }
        }

        override fun onPositiveClick(dialog: SizedDialog) {
            val text = layout.editText?.text?.toString()
            setPasswordValue(text)

            // Without an entry the archive reloads with the new password; otherwise only that
            // entry is opened.
            if (entry == null) {
                getProgressHelper()?.scheduleShow()
                setLoading()
            } else {
                openFileStatic(entry, false)
            }
        }
    }

    class ButtonEnablingWatcher(private val view: TextView?) : TextWatcher {

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(text: Editable?) {
            view?.isEnabled = !(text?.toString().isNullOrEmpty())
        }
    }

    fun getCurrentPath(): String {
        TODO()
    }

    private fun getProgressHelper(): DelayedProgressDialog? {
        TODO()
    }

    private fun setPasswordValue(value: String?) {
    }

    private fun setLoading(value: Boolean = false) {
    }

    private fun getPassword(): String? {
        TODO()
    }

    private fun showPasswordDialogFor(entry: MediaItem?, showError: Boolean) {
    }

    private fun openFileStatic(entry: MediaItem, b: Boolean) {
    }

    private suspend fun loadFromPathStatic(path: String): List<MediaItem> {
        TODO()
    }

    private suspend fun zipLoadDataCoroutine(): List<MediaItem> = withContext(Dispatchers.IO) {
        val path = getCurrentPath()
        loadFromPathStatic(path)
    }

    private suspend fun zipLoadFailedToast() = withContext(Dispatchers.Main) {
        ToastUtils2.show(R.string.hs)
    }

    private suspend fun zipLoadErrorCoroutine(e: IOException) = withContext(Dispatchers.Main) {
        getProgressHelper()?.hideWhenReady()
        // The exception passed here must also implement FlaggedItem, or this cast throws; its flag
        // decides whether the password dialog shows an error.
        val archiveEntry = e as FlaggedItem
        showPasswordDialogFor(null, archiveEntry.isFlagged())
    }

    private suspend fun zipLoadEmptyToast() = withContext(Dispatchers.Main) {
        ToastUtils2.show(R.string.eh)
    }

    private suspend fun zipSortedFileCollector(
        sortPrefs: IntArray,
        sortedDocs: ArrayList<MediaItem>,
        images: ArrayList<MediaItem>,
        videos: ArrayList<MediaItem>
    ) = withContext(Dispatchers.Default) {
        // With primary field 3, documents are sorted by field 1 instead and the second value
        // becomes 5 when it is 4, else 4. Videos always use both values unchanged.
        when (sortPrefs[0]) {
            3 -> SortHelper.sortDocFiles(1, if (sortPrefs[1] == 4) 5 else 4, sortedDocs)
            else -> SortHelper.sortDocFiles(sortPrefs[0], sortPrefs[1], sortedDocs)
        }
        // Documents are appended to images before videos, so the output order is images, then
        // documents, then videos.
        images.addAll(sortedDocs)

        SortHelper.sortDocFiles(sortPrefs[0], sortPrefs[1], videos)
        images.addAll(videos)
    }

    private suspend fun zipHideKeyboardCoroutine(activity: FragmentActivity?) {
        delay(500)
        val view = activity?.findViewById<View>(R.id.a6w)
        view?.let {
            LayoutChoiceDialog.hideKeyboard(activity, it)
        }
    }

    private suspend fun zipOpenFileCoroutine(entry: ArchiveEntry): Boolean = withContext(Dispatchers.IO) {
        val password = getPassword()
        // True means the password failed verification.
        !entry.verifyPassword(password)
    }

    private suspend fun zipSortConfirmCoroutine(applyToAllFolders: Boolean, sortField: Int, sortOrder: Int) = withContext(Dispatchers.Main) {
        // The checkbox state is saved in both branches.
        PrefStore.putBoolean2("apply_to_all_folder_check_zip", applyToAllFolders)

        if (applyToAllFolders) {
            withContext(Dispatchers.IO) {
                // Stored per-path rules of type 9 are dropped before the zip-wide field and order
                // are written.
                SortRuleStore.getInstance().deleteByMediaType(9)
                SortHelper.setZipSort(sortField)
                SortHelper.setZipSubSort(sortOrder)
            }
        } else {
            // Otherwise the rule is saved only for this archive's path.
            val path = arguments?.getString("CompressedPath")
            withContext(Dispatchers.IO) {
                SortRuleStore.getInstance().saveRule(path, 9, sortField, sortOrder)
            }
        }

        setLoading()
        EventBus.getDefault().post(FileListRefreshEvent())
    }
}
