/*
 * Checks that a two-entry archive (a.txt "alpha", sub/b.txt "beta") written into Download is
 * extracted into the Documents folder the user picks. Both tests, one for zip and one for 7z, call
 * Device.prepare, write the archive and hand it to extract. extract starts ChoosePathActivity with
 * code 4 and the archive's path, moves the chooser from the archive's folder up and into
 * Documents, and presses Extract. It then waits for the files, checks the folder layout and
 * contents, and waits for the success toast.
 */
package filemanger.manager.iostudio.manager

import android.content.Intent
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 9: a zip opened for extraction: ChoosePathActivity code 4 as FileOpenActivity.openInZipHelper starts it. */
@RunWith(RobolectricTestRunner::class)
class ExtractTest {
    private fun extract(archive: File) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ChoosePathActivity::class.java)
            .putExtra("code", 4).putStringArrayListExtra("list", arrayListOf(archive.path))
        Robolectric.buildActivity(ChoosePathActivity::class.java, intent).setup()
        val dialog = Chooser.dialog()
        // The chooser opens at the archive's folder; the user goes to Documents and extracts.
        Chooser.open(dialog, "..", "Documents")
        Chooser.press(dialog, "Extract")
        val docs = File(archive.parentFile!!.parentFile, "Documents")
        // It waits for a length of 4 bytes, the size of "beta", and not just for the name, so the
        // asserts below do not read a file that is still being written.
        Chooser.idleUntil { docs.walk().any { it.name == "b.txt" && it.length() == 4L } }
        val found = docs.walk().firstOrNull { it.name == "b.txt" }
        // The message lists everything under Documents, so a failure shows where the files did
        // land.
        assertTrue(docs.walk().toList().toString(), found != null)
        // b.txt sits in sub, so the parent of its parent is the folder that holds a.txt. For
        // example, Documents/pack/sub/b.txt gives Documents/pack, wherever under Documents the
        // extraction put its root.
        val dir = found!!.parentFile!!.parentFile!!
        assertEquals("alpha", File(dir, "a.txt").readText())
        assertEquals("beta", found.readText())
        // The toast is awaited on its own because it can come after the files are on disk.
        Chooser.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Extracted successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun zipIsExtractedIntoChosenFolder() {
        Device.prepare()
        val zip = File(Environment.getExternalStorageDirectory(), "Download/pack.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("a.txt")); it.write("alpha".toByteArray()); it.closeEntry()
            it.putNextEntry(ZipEntry("sub/b.txt")); it.write("beta".toByteArray()); it.closeEntry()
        }
        extract(zip)
    }

    /** 7z archives take the commons-compress path of ArchiveExtractor. */
    @Test
    fun sevenZipIsExtractedIntoChosenFolder() {
        Device.prepare()
        val archive = File(Environment.getExternalStorageDirectory(), "Download/pack.7z")
        SevenZOutputFile(archive).use { out ->
            for ((name, text) in listOf("a.txt" to "alpha", "sub/b.txt" to "beta")) {
                // Each 7z entry gets its size before its bytes are written: 5 for "alpha" and 4
                // for "beta".
                val entry = SevenZArchiveEntry().apply { this.name = name; size = text.length.toLong() }
                out.putArchiveEntry(entry); out.write(text.toByteArray()); out.closeArchiveEntry()
            }
        }
        extract(archive)
    }
}
