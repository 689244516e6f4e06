package filemanger.manager.iostudio.manager

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.TabInfo
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import fragment.ShortcutManageFragment
import files.fileexplorer.filemanager.MediaStoreRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Home "more" → SortedActivity type 8: the menu's Edit, a tap on a shown shortcut moves it to the removed
 * list, Save stores the home tabs without it.
 */
@RunWith(RobolectricTestRunner::class)
class ShortcutManageTest {
    @Test
    fun removedShortcutLeavesHomeOnSave() {
        Device.prepare()
        val before = TabInfo.getTabInfos().map { it.tabId }
        val activity = Sorted.start(8)
        shadowOf(activity).clickMenuItem(R.id.action_edit_shortcut)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ShortcutManageFragment>().single()
        val mode = ShortcutManageFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(fragment)
            as androidx.appcompat.view.ActionMode?
        assertNotNull("the Edit menu starts no edit", mode)
        val shown = activity.findViewById<RecyclerView>(R.id.shortcut_list)
        MediaStoreRows.waitFor(2) { false }
        val first = shown.getChildAt(0)
        val removed = activity.findViewById<RecyclerView>(R.id.removed_list)!!.adapter as app.adapter.ShortcutAdapter
        first.performClick()
        MediaStoreRows.waitFor(1) { false }
        assertEquals(before[0], removed.items.last().tabId)
        mode!!.menu.performIdentifierAction(R.id.menu_save, 0)
        MediaStoreRows.waitFor(1) { false }
        val after = TabInfo.getTabInfos().map { it.tabId }
        assertEquals(before.drop(1), after)
        assertFalse(after.contains(before[0]))
    }
}
