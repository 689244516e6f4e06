package filemanger.manager.iostudio.manager

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 37: another app shares files to "Save to": the user picks a folder, Save, and the files land there. */
@RunWith(RobolectricTestRunner::class)
class SaveToTest {
    /** The share comes in: Internal storage, Documents, Save; the services it started run. */
    private fun saveTo(send: Intent, vararg expected: Pair<String, String>) {
        Explore.storageRead()
        val activity = Robolectric.buildActivity(SaveToActivity::class.java, send).setup().get()
        val dialog = Chooser.dialog()
        Chooser.open(dialog, "Internal storage", "Documents")
        Chooser.press(dialog, "Save")
        Explore.runStartedServices()
        val docs = File(Explore.root, "Documents")
        Chooser.idleUntil { expected.all { (name, text) -> File(docs, name).takeIf { it.exists() }?.readText() == text } }
        for ((name, text) in expected) assertEquals(name, text, File(docs, name).takeIf { it.exists() }?.readText())
        activity.finish()
    }

    /**
     * SEND of another app's content:// stream, with the ClipData the system sets from EXTRA_STREAM. The files of
     * these tests are of no category: the app's category caches outlive a test in this JVM.
     */
    @Test
    fun sentContentStreamIsSavedToChosenFolder() {
        Device.prepare()
        val uri = Uri.parse("content://com.example.notes.provider/files/memo.bin")
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
            .registerInputStream(uri, "remember the milk".byteInputStream())
        val send = Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(null, uri)
        saveTo(send, "memo.bin" to "remember the milk")
    }

    /** SEND_MULTIPLE of file:// uris. */
    @Test
    fun sentFilesAreSavedToChosenFolder() {
        Device.prepare()
        val a = File(Explore.root, "Download/a.bin").apply { writeText("alpha") }
        val b = File(Explore.root, "Download/b.bin").apply { writeText("beta") }
        val uris = arrayListOf(Uri.fromFile(a), Uri.fromFile(b))
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        send.clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        saveTo(send, "a.bin" to "alpha", "b.bin" to "beta")
    }
}
