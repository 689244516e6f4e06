package fragment

import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.LayoutInflater
import app.dialog2.MultiOptionDialog
import app.model.FileItem
import app.model.LocalFile
import filemanger.manager.iostudio.manager.FileExploreActivity
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/** Job 8: the progress dialog and CompressTask as CommonControlFragment.runFileOperation builds and starts them. */
@RunWith(RobolectricTestRunner::class)
class CompressTest {
    @Ignore("Robolectric: the storage root is not under /storage/emulated/0 and StorageManager.getVolumes (hidden) returns null, so CompressTask.openOutputStream4 takes the SAF branch and fails with SecurityException")
    @Test
    fun selectedFilesEndUpInZipBesideThem() {
        Device.prepare()
        val root = Environment.getExternalStorageDirectory()
        val activity = filemanger.manager.iostudio.manager.Chooser.explorer(root.path)
        File(root, "DCIM/list.txt").writeText("Shopping list\n")
        // The user selected a folder and a file in DCIM; the zip goes beside them.
        val items: List<FileItem> = listOf(LocalFile(File(root, "DCIM/Camera")), LocalFile(File(root, "DCIM/list.txt")))
        val dialog: Dialog = MultiOptionDialog(activity).setCustomView(LayoutInflater.from(activity).inflate(R.layout.ic, null, false))
        dialog.setCancelable(false)
        dialog.show()
        CompressTask(dialog, ArrayList(items), File(root, "DCIM").path, "pack.zip", null).start3()
        val zip = File(root, "DCIM/pack.zip")
        repeat(150) {
            if (!dialog.isShowing) return@repeat
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.title).text.toString() + root.walk().toList(), zip.exists())
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.toString(), names.any { it.endsWith("Camera/photo.png") } && names.any { it.endsWith("list.txt") })
        assertEquals("Shopping list\n", ZipFile(zip).use { z ->
            z.getInputStream(z.entries().toList().first { it.name.endsWith("list.txt") }).reader().readText() })
    }
}
