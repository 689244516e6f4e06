/*
 * Checks the shortcut editing screen by opening SortedActivity through Sorted.start and comparing
 * the tab ids stored by TabInfo before and after. Both tests open the edit through the menu item
 * and read the fragment's private actionMode field by reflection. They then click save on that
 * action mode's own menu. MediaStoreRows.waitFor with a predicate that is always false serves only
 * as a timed pause, letting layout and background work settle.
 */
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
        // Order matters: the ids are compared by position after the save.
        val before = TabInfo.getTabInfos().map { it.tabId }
        val activity = Sorted.start(8)
        shadowOf(activity).clickMenuItem(R.id.action_edit_shortcut)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ShortcutManageFragment>().single()
        // A null mode means the Edit item did not start an edit, which the following assert
        // reports with its message.
        val mode = ShortcutManageFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(fragment)
            as androidx.appcompat.view.ActionMode?
        assertNotNull("the Edit menu starts no edit", mode)
        val shown = activity.findViewById<RecyclerView>(R.id.shortcut_list)
        MediaStoreRows.waitFor(2) { false }
        // Child 0 is the first shown shortcut, so it should carry before[0]. The later assert
        // expects that id to end up last in the removed adapter's items.
        val first = shown.getChildAt(0)
        val removed = activity.findViewById<RecyclerView>(R.id.removed_list)!!.adapter as app.adapter.ShortcutAdapter
        first.performClick()
        MediaStoreRows.waitFor(1) { false }
        assertEquals(before[0], removed.items.last().tabId)
        mode!!.menu.performIdentifierAction(R.id.menu_save, 0)
        MediaStoreRows.waitFor(1) { false }
        val after = TabInfo.getTabInfos().map { it.tabId }
        // For example, if before is [a, b, c] and a is removed, after must be exactly [b, c], with
        // the rest keeping their order.
        assertEquals(before.drop(1), after)
        assertFalse(after.contains(before[0]))
    }

    /** In the edit, a long-press drag moves a shortcut up a row; Save keeps that order (a phone-sized screen shows the three rows). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h960dp")
    fun shortcutDraggedUpMovesUp() {
        Device.prepare()
        val before = TabInfo.getTabInfos().map { it.tabId }
        val activity = Sorted.start(8)
        shadowOf(activity).clickMenuItem(R.id.action_edit_shortcut)
        val shown = activity.findViewById<RecyclerView>(R.id.shortcut_list)
        MediaStoreRows.waitFor(2) { false }
        // In the grid, child index span is the first item of the second row and 2*span is the
        // first of the third row. With a span of 4 these are children 4 and 8. The tall qualifier
        // keeps all three rows laid out, so getChildAt(2*span) exists.
        val span = (shown.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount
        val from = shown.getChildAt(2 * span)
        val to = shown.getChildAt(span)
        val start = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) {
            // Every event shares the down time start. After each event, the main looper advances
            // 50 ms so delayed handlers such as the long-press timeout can run.
            shown.dispatchTouchEvent(android.view.MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        // Held past the long-press time, then moved just above the shortcut a row up, and let go.
        val (x0, y0) = from.left + from.width / 2f to from.top + from.height / 2f
        touch(android.view.MotionEvent.ACTION_DOWN, x0, y0)
        // The one-second pause between DOWN and the first MOVE holds the finger past the
        // long-press time, which is what starts the drag.
        MediaStoreRows.waitFor(1) { false }
        // Ten steps cover the distance from the source row to 10 px above the target row, with
        // step i moving i tenths of it. For example, with rows 200 px apart, step 5 is 105 px up
        // and step 10 is 210 px up.
        for (i in 1..10) touch(android.view.MotionEvent.ACTION_MOVE, x0, y0 - (from.top - to.top + 10) * i / 10f)
        touch(android.view.MotionEvent.ACTION_UP, x0, y0 - (from.top - to.top + 10))
        MediaStoreRows.waitFor(1) { false }
        val mode = ShortcutManageFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }
            .get(activity.supportFragmentManager.fragments.filterIsInstance<ShortcutManageFragment>().single()) as androidx.appcompat.view.ActionMode
        mode.menu.performIdentifierAction(R.id.menu_save, 0)
        MediaStoreRows.waitFor(1) { false }
        // The dragged tab, which was at index 2*span, must now be stored at index span.
        assertEquals(before[2 * span], TabInfo.getTabInfos().map { it.tabId }[span])
    }
}
