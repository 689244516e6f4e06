package app.util

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.model.LocalFile
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareOpenWithTest {
    private fun settle(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Share of one file: a chooser around ACTION_SEND whose content:// uri the FileProvider serves back. */
    @Test
    fun shareOpensChooserWithProviderUri() {
        Device.prepare()
        val home = Device.launch()!!
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png")
        IntentLauncher.shareItem(LocalFile(file), home)
        var chooser: Intent? = null
        settle { chooser = shadowOf(home).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(IntentLauncher.getProviderAuthority(), uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider reads the path after the root name.
        assertEquals(file.canonicalPath, IntentLauncher.uriToFile(uri)!!.path)
    }

    /** Open with (CommonControlFragment): the app chooser lists the viewers; "Just once" starts the chosen one on the file's uri. */
    @Test
    fun openWithListsAppsAndStartsChosenOne() {
        Device.prepare()
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.View")
        val pm = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
        pm.addActivityIfNotPresent(gallery)
        pm.addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("image/*"); addDataScheme("content") })
        val home = Device.launch()!!
        val file = LocalFile(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png"))
        FileOpener.openFileWithChooser(file, FileUtil.getMimeType(file.absolutePath), home, false, null)
        settle { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.xf) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        val list = dialog.findViewById<RecyclerView>(R.id.xf)
        assertTrue("apps listed: " + list.adapter?.itemCount, (list.adapter?.itemCount ?: 0) >= 1)
        dialog.findViewById<android.view.View>(R.id.ud).performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content", open.data!!.scheme)
        assertTrue(open.component!!.packageName in listOf(home.packageName, gallery.packageName))
        assertTrue(!dialog.isShowing)
    }
}
