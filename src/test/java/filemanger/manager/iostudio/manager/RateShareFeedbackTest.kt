/*
 * Covers the rating dialog reached from the drawer and the share and feedback rows of settings.
 * rateDialog prepares the device, launches main, pauses the choreographer, opens the drawer
 * without animation and taps the rate entry. It returns the activity with the latest dialog. Both
 * rating tests run under native graphics, so tap can accept the star views by the pixels they
 * draw. The share and mail intents are read from EXTRA_INTENT of the started intent, not from it
 * directly.
 */
package filemanger.manager.iostudio.manager

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RateShareFeedbackTest {
    /**
     * Ten rounds of a 30 ms sleep and 100 ms of main-looper time, about one second of looper time,
     * let background work post its results.
     */
    private fun idle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Drawer "Rate" shows the rating dialog; its stars are tapped as drawn (GraphicsMode NATIVE). */
    private fun rateDialog(): Pair<Activity, Dialog> {
        Device.prepare()
        val main = Device.launch()!!
        // The dialog's icon animation restarts itself at each end: frames run only as the clock advances.
        ShadowChoreographer.setPaused(true)
        // Passing false opens the drawer without animation, so the entry is shown at once for
        // tap's checks.
        main.findViewById<DrawerLayout>(R.id.kh).openDrawer(GravityCompat.START, false)
        tap(main.findViewById(R.id.tc))
        return main to ShadowDialog.getLatestDialog()
    }

    /** Five stars and the button open the app's store page; no later prompts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fiveStarRatingOpensStorePage() {
        val (main, dialog) = rateDialog()
        // The fifth star is tapped and then the button. tap requires each to be shown, drawn or
        // labelled, and enabled.
        tap(dialog.findViewById(R.id.x5))
        tap(dialog.findViewById(R.id.pw))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + main.packageName, store.dataString)
        // The view intent is pinned to the store app's package, and its details link carries this
        // app's package name.
        assertEquals("com.android.vending", store.`package`)
        // The flag stored under this key must be true after the store page opens. The doc
        // comment's promise of no later prompts rests on this.
        assertTrue(PrefStore.getBoolean2("kgecOlVO", false))
    }

    /** Two stars: the heading thanks, the button reads Send feedback and opens the feedback dialog, titled, its field saying what to write. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lowRatingAsksForFeedback() {
        val (main, dialog) = rateDialog()
        // A two-star tap changes the heading and the button's text before any button press.
        tap(dialog.findViewById(R.id.x2))
        assertEquals("Thanks for your rating", dialog.findViewById<TextView>(R.id.x0).text.toString())
        val button = dialog.findViewById<TextView>(R.id.pw)
        assertEquals("Send feedback", button.text.toString())
        tap(button)
        val feedback = ShadowDialog.getLatestDialog()
        val title = feedback.findViewById<TextView>(R.id.title)
        assertTrue(title.isShown)
        assertEquals("Feedback", title.text.toString())
        val field = feedback.findViewById<EditText>(R.id.a2k)
        assertEquals("Tell us what to improve.", field.hint.toString())
        field.setText("Search is slow")
        tap(feedback.findViewById(R.id.w6))
        // The send intent may be started by queued work, so the looper is idled before the intent
        // is read.
        idle()
        // Only the wrapped intent's action is checked here. The settings test below also checks
        // the address and the text.
        assertEquals(Intent.ACTION_SEND, shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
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
        // performClick is used rather than tap, so the send button is clicked without the shown,
        // labelled and enabled checks.
        dialog.findViewById<View>(R.id.w6).performClick()
        idle()
        val mail = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The mail text must start with the typed words. Anything appended after them is not
        // checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Copy hangs on SD card"))
    }
}
