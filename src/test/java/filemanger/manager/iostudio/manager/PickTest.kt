/*
 * Tests PickActivity as a relay for other apps' pick requests. It is built with the incoming
 * intent, and the test waits until it has started an activity for result, then inspects that
 * forwarded intent. receiveResult feeds an answer back for that intent, and the test checks that
 * PickActivity finishes with a result of its own. The first test supplies the explorer's answer
 * directly. The second builds a real explorer from the forwarded intent and clicks through to a
 * file, so the returned extras come from the app's own code.
 */
package filemanger.manager.iostudio.manager

import android.app.Activity
import android.content.Intent
import android.os.Environment
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 36: another app asks for a file (ACTION_GET_CONTENT); the pick is handed on to the explorer and back. */
@RunWith(RobolectricTestRunner::class)
class PickTest {
    @Test
    fun getContentOpensExplorerInPickModeAndReturnsThePick() {
        Device.prepare()
        val get = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        val activity = Robolectric.buildActivity(PickActivity::class.java, get).setup().get()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The explorer may be started after setup returns, so the looper is idled until a
        // started-for-result intent appears. The lambda captures and sets the var.
        Chooser.idleUntil { started = shadowOf(activity).nextStartedActivityForResult; started != null }
        val explore = started!!.intent
        assertEquals(FileExploreActivity::class.java.name, explore.component?.className)
        assertEquals(5, explore.getIntExtra("code", 0))
        assertEquals("image/*", explore.getStringExtra("mimeType"))
        assertTrue(explore.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The request carries no folder, and the explorer is expected to start at the external
        // storage root.
        assertEquals(Environment.getExternalStorageDirectory().path, explore.getStringExtra("path"))

        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png")
        val picked = Intent().setData(android.net.Uri.fromFile(photo))
        // This delivers the answer as the result for the explore intent. PickActivity must already
        // be finishing right after this call.
        shadowOf(activity).receiveResult(explore, Activity.RESULT_OK, picked)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The picked uri must come back unchanged as the data of PickActivity's own result.
        assertEquals(picked.data, shadowOf(activity).resultIntent.data)
    }

    /** Job 36: a ringtone picker request: Music → song.mp3 → OK; the result holds the media store uri of the added tone. */
    @Test
    fun ringtonePickReturnsMediaStoreUri() {
        Device.prepare()
        // Media store rows are scanned first, so the picked song has a media store entry for the
        // returned uri to point at.
        files.fileexplorer.filemanager.MediaStoreRows.scan()
        val ask = Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_RINGTONE)
        val activity = Robolectric.buildActivity(PickActivity::class.java, ask).setup().get()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        Chooser.idleUntil { started = shadowOf(activity).nextStartedActivityForResult; started != null }
        // Opening the explorer with the forwarded intent runs it in the mode the ringtone request
        // set up, starting at the forwarded path.
        val explorer = Chooser.explorer(started!!.intent.getStringExtra("path")!!, started!!.intent)
        Explore.waitFor { Explore.list(explorer)?.adapter?.itemCount ?: 0 > 0 }
        Explore.row(explorer, "Music").performClick()
        // A folder loads after the click. Waiting on both the new path and the listed name keeps
        // the next click from landing on a row of the old folder.
        Explore.waitFor { explorer.getCurrentPath()?.endsWith("Music") == true && Explore.shown(explorer).contains("song.mp3") }
        Explore.row(explorer, "song.mp3").performClick()
        val ok = explorer.findViewById<android.view.View>(files.fileexplorer.filemanager.R.id.u9)
        // The test waits until the selection has enabled this view before clicking it.
        Explore.waitFor { ok.isEnabled }
        ok.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).resultCode)
        // The explorer's own result intent is relayed into PickActivity, which must turn it into
        // the ringtone picker's uri extra.
        shadowOf(activity).receiveResult(started!!.intent, Activity.RESULT_OK, shadowOf(explorer).resultIntent)
        Chooser.idleUntil { activity.isFinishing }
        @Suppress("DEPRECATION")
        val uri = shadowOf(activity).resultIntent.getParcelableExtra<android.net.Uri>(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        assertTrue("no ringtone uri", uri != null)
        // Opening the returned uri must give back 2048 bytes, so the uri resolves to the song's
        // content rather than only naming it.
        assertEquals(2048, activity.contentResolver.openInputStream(uri!!)!!.use { it.readBytes() }.size)
    }
}
