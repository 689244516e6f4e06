package app.docview

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/**
 * Text action mode of one line's EditText in DocViewFragment: the system's own cut, copy, paste
 * and select actions, shown as they come.
 */
class LineActionCallback(
    private val fragment: DocViewFragment,
    private val adapter: DocViewFragment.LineAdapter
) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = fragment.isAdded

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {
    }
}
