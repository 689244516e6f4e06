/*
 * Robolectric tests reach the folder browser as a user does, from the home screen's storage card,
 * and then drive its toolbar menu. They cover new folders and files, sort order, grid view, hidden
 * files, and how many rows a phone screen shows. openStorage builds FileExploreActivity from the
 * card's intent after registering a LocalHttpService binder. tapMenu, dialog and createNamed wrap
 * the menu-then-dialog steps that the tests repeat. Each test starts with Device.prepare and
 * checks both the screen and the files on disk.
 */
package filemanger.manager.iostudio.manager

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.test.core.app.ApplicationProvider
import app.dialog2.MultiOptionDialog
import filemanger.manager.iostudio.manager.func.http.LocalHttpService
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Launcher → home screen → a tap on the storage card opens the browser at the volume's root. */
fun openStorage(): FileExploreActivity {
    val home = Device.launch()!!
    // Depth-first, this finds the first "Internal storage" TextView. Only the text view's own
    // visibility is checked.
    fun find(v: View): View? = if (v is TextView && v.text == "Internal storage" && v.visibility == View.VISIBLE) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var card = find(home.window.decorView)!!
    // Climbs to the nearest ancestor with a click listener. The cast fails if the walk passes the
    // top view without finding one.
    while (!card.hasOnClickListeners()) card = card.parent as View
    tap(card)
    val intent = shadowOf(home).nextStartedActivity
    val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    // The binder is registered before the activity is set up, so a bind made during setup already
    // receives this service.
    val service = Robolectric.buildService(LocalHttpService::class.java).create().get()
    shadowOf(ctx).setComponentNameAndServiceForBindService(ComponentName(ctx, LocalHttpService::class.java), service.onBind(Intent()))
    val browser = Robolectric.buildActivity(FileExploreActivity::class.java, intent).setup().get()
    // Waits up to about 10 s until the list's adapter has at least one item.
    Explore.waitFor { Explore.list(browser)?.adapter?.itemCount ?: 0 > 0 }
    return browser
}

/** The folder browser's options menu, from the home screen's storage card. */
@RunWith(RobolectricTestRunner::class)
class BrowserMenuTest {
    /** Taps an entry of the toolbar's options menu, which shows with its title. */
    private fun tapMenu(activity: FileExploreActivity, id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.a4l).menu
        val item = menu.findItem(id)
        // The item must be visible and titled, otherwise performIdentifierAction could fire an
        // entry the user cannot see.
        assertTrue(item.isVisible && item.title!!.isNotEmpty())
        menu.performIdentifierAction(id, 0)
    }

    private fun dialog(): MultiOptionDialog {
        // Waits for a showing dialog, then casts it. The cast throws if the latest dialog is not a
        // MultiOptionDialog.
        Explore.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as MultiOptionDialog
    }

    private fun createNamed(activity: FileExploreActivity, menuId: Int, name: String): MultiOptionDialog {
        tapMenu(activity, menuId)
        val dialog = dialog()
        assertFalse(dialog.getPositiveButton().isEnabled) // an empty name can't be confirmed
        dialog.findViewById<EditText>(R.id.y0).setText(name)
        dialog.getPositiveButton().performClick()
        // The wait ends either when the dialog closes (name accepted) or when le becomes visible
        // while it stays open. Callers tell the two apart through isShowing.
        Explore.waitFor { !dialog.isShowing || dialog.findViewById<View>(R.id.le).visibility == View.VISIBLE }
        return dialog
    }

    /** On a 360x740 dp phone the storage's folders show as rows, at least six of them at once. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun storageShowsSixRowsAtOnce() {
        Device.prepare()
        val browser = openStorage()
        val screen = browser.resources.displayMetrics
        val root = browser.window.decorView
        // Measures the window at the display's own pixel size, which is 720x1480 px for 360x740 dp
        // at xhdpi. Only rows that end inside the list and show text count as whole.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, screen.widthPixels, screen.heightPixels)
        val list = Explore.list(browser)!!
        val whole = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.bottom <= list.height && Explore.texts(it).isNotEmpty() }
        assertTrue(whole.map { Explore.texts(it) }.toString(), whole.size >= 6)
    }

    @Test
    fun newFolderAndNewFileFromTheMenu() {
        Device.prepare()
        val browser = openStorage()
        assertEquals("Internal storage", browser.supportActionBar?.title)

        // A name that already exists at the volume's root keeps the dialog open with le showing
        // string gm. The dialog is then dismissed by hand.
        val taken = createNamed(browser, R.id.iw, "Documents")
        assertTrue(taken.isShowing)
        assertEquals(browser.getString(R.string.gm), taken.findViewById<TextView>(R.id.le).text.toString())
        taken.dismiss()

        createNamed(browser, R.id.iw, "Projects")
        val folder = File(Explore.root, "Projects")
        Explore.waitFor { "Projects" in Explore.shown(browser) }
        assertTrue(folder.isDirectory)
        assertTrue("Projects" in Explore.shown(browser))

        Explore.row(browser, "Projects").performClick()
        // Opening a folder changes the current path first. The title is then expected to follow
        // the folder's name.
        Explore.waitFor { browser.getCurrentPath() == folder.absolutePath }
        assertEquals("Projects", browser.supportActionBar?.title)
        createNamed(browser, R.id.rm, "todo.txt")
        Explore.waitFor { "todo.txt" in Explore.shown(browser) }
        assertTrue(File(folder, "todo.txt").isFile)

        // Back at the volume's root the title is the volume's name again.
        browser.onBackPressed()
        // Back from Projects returns to the volume's root, whose path equals Explore.root.
        Explore.waitFor { browser.getCurrentPath() == Explore.root.absolutePath }
        assertEquals("Internal storage", browser.supportActionBar?.title)
    }

    @Test
    fun sortViewAndHiddenFilesFromTheMenu() {
        Device.prepare()
        // The 3000-byte and 500-byte files are ordered against the prepared notes.txt. The dotfile
        // is not shown by default.
        File(Explore.root, "Documents/big.txt").writeBytes(ByteArray(3000))
        File(Explore.root, "Documents/zeta.txt").writeBytes(ByteArray(500))
        File(Explore.root, "Documents/.secret").writeText("x")
        val browser = openStorage()
        fun openDocuments() {
            Explore.row(browser, "Documents").performClick()
            Explore.waitFor { browser.getCurrentPath()?.endsWith("Documents") == true && Explore.shown(browser).isNotEmpty() }
        }
        openDocuments()
        // The default order is by name.
        assertEquals(listOf("big.txt", "notes.txt", "zeta.txt"), Explore.shown(browser).filter { it.endsWith(".txt") })

        tapMenu(browser, R.id.a0x)
        val sort = dialog()
        sort.findViewById<View>(R.id.a14).performClick() // Size
        sort.findViewById<View>(R.id.a0z).performClick() // Largest first
        assertEquals("Largest first", sort.findViewById<TextView>(R.id.a0z).text.toString())
        sort.getPositiveButton().performClick()
        // Largest first puts notes.txt last, so it is expected to be smaller than 500 bytes.
        val bySize = listOf("big.txt", "zeta.txt", "notes.txt")
        Explore.waitFor { Explore.shown(browser).filter { it.endsWith(".txt") } == bySize }
        assertEquals(bySize, Explore.shown(browser).filter { it.endsWith(".txt") })

        tapMenu(browser, R.id.a6w)
        val view = dialog()
        view.findViewById<View>(R.id.i6).performClick()
        assertEquals("Grid", view.findViewById<TextView>(R.id.gg).text.toString())
        view.getPositiveButton().performClick()
        Explore.waitFor { Explore.list(browser)?.layoutManager is GridLayoutManager }
        assertTrue(Explore.list(browser)?.layoutManager is GridLayoutManager)
        // Outside a selection the cells show no check boxes.
        fun boxes(v: View): Int = if (v is CheckBox) (if (v.isShown) 1 else 0) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { boxes(g.getChildAt(it)) } } ?: 0
        assertEquals(0, Explore.rows(browser).sumOf { boxes(it) })

        // Opened again, the folder keeps its sort and view.
        browser.onBackPressed()
        Explore.waitFor { browser.getCurrentPath() == Explore.root.absolutePath }
        // Reopening the folder from the root must restore both the size order and the grid, so
        // both are checked after the wait.
        openDocuments()
        Explore.waitFor { Explore.shown(browser).filter { it.endsWith(".txt") } == bySize }
        assertEquals(bySize, Explore.shown(browser).filter { it.endsWith(".txt") })
        assertTrue(Explore.list(browser)?.layoutManager is GridLayoutManager)

        assertFalse(".secret" in Explore.shown(browser))
        // Before a0c is tapped the dotfile must be absent. Afterwards it must be listed.
        tapMenu(browser, R.id.a0c)
        Explore.waitFor { ".secret" in Explore.shown(browser) }
        assertTrue(".secret" in Explore.shown(browser))
    }
}
