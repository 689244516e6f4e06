package filemanger.manager.iostudio.manager

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.util.PrefStore
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RateShareFeedbackTest {
    private fun idle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Drawer "Rate": five stars and the button open the app's store page; no later prompts. */
    @Test
    fun fiveStarRatingOpensStorePage() {
        Device.prepare()
        val main = Device.launch()!!
        main.findViewById<View>(R.id.tc).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.x5).performClick()
        dialog.findViewById<View>(R.id.pw).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + main.packageName, store.dataString)
        assertEquals("com.android.vending", store.`package`)
        assertTrue(PrefStore.getBoolean2("kgecOlVO", false))
    }

    /** Settings "Share" sends the store link; "Feedback" mails the typed text to the support address. */
    @Test
    fun settingsShareAndFeedbackSendIntents() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.tvShare))
        val share = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=files.fileexplorer.filemanager"))

        tap(settings.findViewById(R.id.junkSubtitleLayout))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.a2k).setText("Copy hangs on SD card")
        dialog.findViewById<View>(R.id.w6).performClick()
        idle()
        val mail = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Copy hangs on SD card"))
    }
}
