package filemanger.manager.iostudio.manager.func.cleaner

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Cleaner "duplicate files" → ScanningActivity (code 0) scans the storage and opens DuplicateActivity, which
 * lists the equal files (a tall screen shows all rows); Keep newest, Clean up and the dialog's confirm delete all copies but one,
 * and the cleaning screen goes on to the finish screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the finish animation plays only in a visible window
class DuplicateFilesTest {
    @Test
    fun equalFilesAreListedAndOneKept() {
        Device.prepare()
        val root = Environment.getExternalStorageDirectory()
        val copies = listOf("Download/invoice.pdf", "Documents/invoice (1).pdf", "Documents/invoice-copy.pdf").map { File(root, it) }
        // the finder takes files above 100 KB
        copies.forEachIndexed { i, f -> f.writeBytes(ByteArray(200 * 1024) { 42 }); f.setLastModified(1_700_000_000_000L + i * 1000) }
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val scanning = Robolectric.buildActivity(ScanningActivity::class.java,
            Intent(ctx, ScanningActivity::class.java).putExtra("code", 0)).setup().get()
        var next: Intent? = null
        assertTrue(MediaStoreRows.waitFor { next = shadowOf(scanning).nextStartedActivity; next != null })
        assertEquals(DuplicateActivity::class.java.name, next!!.component!!.className)
        val dup = Robolectric.buildActivity(DuplicateActivity::class.java, next).setup().get()
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        assertTrue(texts.toString(), MediaStoreRows.waitFor { texts.clear(); collect(dup.window.decorView); copies.all { it.name in texts } })
        shadowOf(dup).clickMenuItem(R.id.a0q) // Keep newest; the screen returns super's false
        MediaStoreRows.waitFor(2) { false }
        tap(dup.findViewById(R.id.h0))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.w6))
        assertTrue(MediaStoreRows.waitFor { copies.count { it.exists() } == 1 })
        assertTrue(copies.last().exists())
        // The cleaning screen (type 6) ends on the finish screen, which tells what was freed.
        val cleaning = shadowOf(dup).nextStartedActivity
        assertEquals(6, cleaning.getIntExtra("type", -1))
        ShadowChoreographer.setPaused(true) // its bounce restarts itself until the delete's event ends it
        val screen = Robolectric.buildActivity(JunkCleaningActivity::class.java, cleaning).setup().get()
        var finish: Intent? = null
        assertTrue(MediaStoreRows.waitFor { finish = shadowOf(screen).nextStartedActivity; finish != null })
        assertEquals(CleanFinishActivity::class.java.name, finish!!.component!!.className)
        val done = Robolectric.buildActivity(CleanFinishActivity::class.java, finish).setup().get()
        texts.clear(); collect(done.window.decorView)
        assertTrue(texts.toString(), "400.0 KB freed" in texts)
    }
}
