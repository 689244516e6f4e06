package app.util

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import filemanger.manager.iostudio.manager.Explore
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity
import filemanger.manager.iostudio.manager.pressMore
import filemanger.manager.iostudio.manager.tap
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 15: share several files, "open with" an app just once, and "always" open a type with the chosen app. */
@RunWith(RobolectricTestRunner::class)
class ShareOpenWithTest {
    /** Installs another app with a viewer for [type]. */
    private fun installViewer(pkg: String, type: String): ComponentName {
        val viewer = ComponentName(pkg, "$pkg.View")
        val pm = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
        pm.addActivityIfNotPresent(viewer)
        pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addDataType(type); addDataScheme("content") })
        return viewer
    }

    /** The app chooser that shows, once it lists [pkg]'s viewer; taps its row. */
    private fun chooseApp(pkg: String): Dialog {
        var row: View? = null
        Explore.waitFor {
            val list = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<RecyclerView>(R.id.xf)
            list?.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
            list?.layout(0, 0, 1000, list.measuredHeight)
            row = list?.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.firstOrNull { pkg in Explore.texts(it).joinToString() } }
            row != null
        }
        row!!.performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun started(activity: FileExploreActivity): Intent? {
        var intent: Intent? = null
        Explore.waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent
    }

    /** Two files selected in the browser, More → Share: a chooser around SEND_MULTIPLE whose uris the FileProvider serves back. */
    @Test
    fun shareSeveralFiles() {
        Device.prepare()
        val notes = File(Explore.root, "Documents/notes.txt")
        val todo = File(Explore.root, "Documents/todo.txt").apply { writeText("milk") }
        val browser = Explore.open(notes.parentFile!!)
        Explore.select(browser, "notes.txt")
        Explore.row(browser, "todo.txt").performClick()
        pressMore(browser, R.id.a06)
        val chooser = started(browser)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uris.all { it.scheme == "content" && it.authority == IntentLauncher.getProviderAuthority() })
        // The provider reads the path after the root name.
        val served = uris.map { IntentLauncher.uriToFile(it)!!.path }
        assertEquals(listOf(notes, todo).map { it.canonicalPath }.sorted(), served.sorted())
    }

    /** More → Open with: the app chooser lists the viewers; "Just once" starts the chosen one on the file's uri. */
    @Test
    fun openWithJustOnce() {
        Device.prepare()
        val gallery = installViewer("com.example.gallery", "image/*")
        val browser = Explore.open(File(Explore.root, "DCIM/Camera"))
        Explore.select(browser, "photo.png")
        pressMore(browser, R.id.uj)
        val dialog = chooseApp(gallery.packageName)
        dialog.findViewById<View>(R.id.ud).performClick()
        val open = started(browser)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content", open.data!!.scheme)
        assertEquals(gallery, open.component)
        assertTrue(!dialog.isShowing)
    }

    /** A pdf tapped in the browser asks which app opens it; "Always" starts it, and the next tap goes straight to it. */
    @Test
    fun alwaysUseTheChosenAppForTheType() {
        Device.prepare()
        val reader = installViewer("com.example.reader", "application/pdf")
        val browser = Explore.open(File(Explore.root, "Download"))
        Explore.row(browser, "report.pdf").performClick()
        val dialog = chooseApp(reader.packageName)
        dialog.findViewById<View>(R.id.cs).performClick()
        assertEquals(reader, started(browser)!!.component)
        assertTrue(!dialog.isShowing)

        Explore.row(browser, "report.pdf").performClick()
        val again = started(browser)!!
        assertEquals(reader, again.component)
        assertEquals(Intent.ACTION_VIEW, again.action)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== dialog })
    }

    /** More → Open as → Image: a file whose name tells no type opens in the app's image viewer. */
    @Test
    fun openAsImage() {
        Device.prepare()
        File(Explore.root, "DCIM/Camera/photo.png").copyTo(File(Explore.root, "Documents/scan.dat"))
        val browser = Explore.open(File(Explore.root, "Documents"))
        Explore.select(browser, "scan.dat")
        pressMore(browser, R.id.uf)
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.image))
        assertEquals(ImageActivity::class.java.name, started(browser)!!.component!!.className)
    }
}
