/*
 * Robolectric tests write a zip, a password zip and a 7z archive under Download, then open each
 * from the folder browser into the archive viewer. There they walk the archive's levels, switch
 * the layout and extract entries into Documents through the path chooser. openArchive deals with
 * the first-time choice of opener. viewRows and row lay the viewer's list out at a fixed size so
 * its rows are bound. extract drives selection, the extract action and ChoosePathActivity, then
 * reads the file that lands. Waiting, row lookup and dialog presses come from the Explore and
 * Chooser helpers.
 */
package filemanger.manager.iostudio.manager

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 9: an archive tapped in the folder browser opens in the archive viewer, which lists its levels and extracts entries. */
@RunWith(RobolectricTestRunner::class)
class ArchiveViewTest {

    /**
     * Measures and lays out the list at exactly 1080x4000 px so the RecyclerView binds its rows.
     * Then it flattens the texts of the rows currently attached; rows not bound are not seen.
     */
    private fun viewRows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.xf)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).flatMap { Explore.texts(list.getChildAt(it)) }
    }

    /**
     * Calls viewRows only for its layout side effect. `first` throws if no bound row shows `name`.
     */
    private fun row(activity: Activity, name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.xf)
        viewRows(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { name in Explore.texts(it) }
    }

    /** Taps [name] in the browser; the first tap asks how archives open ("Zip viewer"), the next opens the viewer. */
    private fun openArchive(browser: FileExploreActivity, name: String): FileExploreActivity {
        Explore.row(browser, name).performClick()
        Explore.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val ask = ShadowDialog.getLatestDialog()
        Chooser.views(ask.window!!.decorView).filterIsInstance<RadioButton>().first { it.text == "Zip viewer" }.performClick()
        Explore.row(browser, name).performClick()
        var intent: android.content.Intent? = null
        // nextStartedActivity consumes each intent it returns, so polling keeps the first one that
        // appears. Its "path" extra must be present, or `!!` fails.
        Explore.waitFor { intent = shadowOf(browser).nextStartedActivity; intent != null }
        return Chooser.explorer(intent!!.getStringExtra("path")!!, intent!!)
    }

    @Test
    fun zipOpensInViewerAndListsItsLevels() {
        Device.prepare()
        // One entry sits at the top and one sits in sub/, so the top level shows a.txt and the
        // folder sub.
        val zip = File(Explore.root, "Download/pack.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("a.txt")); it.write("alpha".toByteArray()); it.closeEntry()
            it.putNextEntry(ZipEntry("sub/b.txt")); it.write("beta".toByteArray()); it.closeEntry()
        }
        val browser = Explore.open(zip.parentFile!!)
        val viewer = openArchive(browser, "pack.zip")
        Explore.waitFor { viewRows(viewer).contains("a.txt") }
        val shown = viewRows(viewer)
        assertTrue(shown.toString(), shown.containsAll(listOf("a.txt", "sub")))

        // A folder opens its level on top; back returns.
        row(viewer, "sub").performClick()
        Explore.waitFor { viewRows(viewer).contains("b.txt") }
        assertTrue(viewRows(viewer).toString(), viewRows(viewer).contains("b.txt"))
        // The level's toolbar View (a6w) lays its entries out as a grid.
        tap(viewer.findViewById(R.id.a6w))
        // The cast throws if the latest dialog is some other kind. The view i6 and then the
        // positive button are tapped, after which the list is expected to use a GridLayoutManager.
        val view = ShadowDialog.getLatestDialog() as app.dialog2.MultiOptionDialog
        tap(view.findViewById(R.id.i6))
        tap(view.getPositiveButton())
        // waitFor returns false after its time runs out, so the assertion fails rather than hangs.
        assertTrue(Explore.waitFor { viewer.findViewById<RecyclerView>(R.id.xf).layoutManager is androidx.recyclerview.widget.GridLayoutManager })
        // Back leaves sub and returns to the archive's top level, where a.txt is listed again
        // before it is extracted.
        viewer.onBackPressed()
        Explore.waitFor { viewRows(viewer).contains("a.txt") }
        assertEquals("alpha", extract(viewer, "a.txt"))
    }

    /** Long-press selects [name]; the archive bar's Extract asks for a folder (Documents) and the entry lands there; its text. */
    private fun extract(viewer: FileExploreActivity, name: String): String {
        row(viewer, name).performLongClick()
        // The a5u view appears only once a selection exists, so the test waits for it before
        // tapping it.
        Explore.waitFor { viewer.findViewById<View>(R.id.a5u)?.isShown == true }
        tap(viewer.findViewById(R.id.a5u))
        // The activity the viewer started is built as ChoosePathActivity from that intent. The
        // Chooser helpers then work its dialog.
        org.robolectric.Robolectric.buildActivity(ChoosePathActivity::class.java, shadowOf(viewer).nextStartedActivity).setup()
        val dialog = Chooser.dialog()
        Chooser.open(dialog, "Internal storage", "Documents")
        Chooser.press(dialog, "Extract")
        val docs = File(Explore.root, "Documents")
        // The file lands some time after the press, so the test waits until a non-empty file of
        // that name exists anywhere under Documents (walk is recursive). The first such file is
        // the one read.
        Chooser.idleUntil { docs.walk().any { it.name == name && it.length() > 0 } }
        return docs.walk().first { it.name == name }.readText()
    }

    /** A password zip lists its entries; opening one asks for the password, a wrong one is refused, the right one opens it. */
    @Test
    fun passwordZipAsksUntilTheRightPassword() {
        Device.prepare()
        val zip = File(Explore.root, "Download/locked.zip")
        // zip4j writes one ZIP_STANDARD-encrypted entry named a.txt from a stream. The password
        // given here is the one entered later as the right one.
        net.lingala.zip4j.ZipFile(zip, "secret".toCharArray()).addStream("alpha".byteInputStream(), net.lingala.zip4j.model.ZipParameters().apply {
            isEncryptFiles = true; encryptionMethod = net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD; fileNameInZip = "a.txt"
        })
        val viewer = openArchive(Explore.open(zip.parentFile!!), "locked.zip")
        Explore.waitFor { viewRows(viewer).contains("a.txt") }
        // The password dialog is told apart from other dialogs by its v6 field. The last one that
        // is still showing is used.
        fun passwordDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.v6) != null }
        fun enter(password: String) {
            Explore.waitFor { passwordDialog() != null }
            val dialog = passwordDialog()!!
            dialog.findViewById<TextInputLayout>(R.id.v6).editText!!.setText(password)
            Chooser.press(dialog, viewer.getString(R.string.am))
        }
        row(viewer, "a.txt").performClick()
        enter("wrong")
        // A wrong password leaves the dialog open with an error on v6. The error must equal string
        // j7.
        Explore.waitFor { passwordDialog()?.findViewById<TextInputLayout>(R.id.v6)?.error != null }
        assertEquals(viewer.getString(R.string.j7), passwordDialog()?.findViewById<TextInputLayout>(R.id.v6)?.error)
        enter("secret")
        var open: android.content.Intent? = null
        // Polls the started services and drops each intent that is not DownloadService's. The
        // exact class is then pinned below.
        Explore.waitFor { open = shadowOf(viewer).nextStartedService; open?.component?.className?.endsWith("DownloadService") == true }
        assertEquals(filemanger.manager.iostudio.manager.service.DownloadService::class.java.name, open!!.component?.className)
        // The accepted password goes with the selection: extracted into a chosen folder, the entry reads plain.
        assertEquals("alpha", extract(viewer, "a.txt"))
    }

    /** A 7z archive lists and extracts in the viewer too. */
    @Test
    fun sevenZipOpensInViewer() {
        Device.prepare()
        val archive = File(Explore.root, "Download/pack.7z")
        org.apache.commons.compress.archivers.sevenz.SevenZOutputFile(archive).use { out ->
            for ((name, text) in listOf("a.txt" to "alpha", "sub/b.txt" to "beta")) {
                // Each entry's size is set to its text's length before its bytes are written. The
                // sub/ prefix gives the folder level sub.
                out.putArchiveEntry(org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry().apply { this.name = name; size = text.length.toLong() })
                out.write(text.toByteArray()); out.closeArchiveEntry()
            }
        }
        val viewer = openArchive(Explore.open(archive.parentFile!!), "pack.7z")
        Explore.waitFor { viewRows(viewer).contains("a.txt") }
        assertTrue(viewRows(viewer).toString(), viewRows(viewer).containsAll(listOf("a.txt", "sub")))
        assertEquals("alpha", extract(viewer, "a.txt"))
    }
}
