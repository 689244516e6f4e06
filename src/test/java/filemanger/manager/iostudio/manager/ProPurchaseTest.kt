package filemanger.manager.iostudio.manager

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.billing.BillingManager
import app.dialog2.MultiOptionDialog
import app.unlock.AdPrefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProPurchaseTest {
    private fun idle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * The store stand-in sells nothing: a purchase fails and the app stays unpaid. A purchase the
     * account owns (set by the test hook) is found by restore, and the app counts as pro.
     */
    @Test
    fun purchaseUnavailableStaysUnpaidAndRestoreFindsOwnedPurchase() {
        Device.prepare()
        val main = Device.launch() as MainActivity
        shadowOf(main).clickMenuItem(R.id.xt)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProMemberActivity::class.java.name, intent.component!!.className)
        val pro = Robolectric.buildActivity(ProMemberActivity::class.java, intent).setup().get()

        // The two plans show their names and can be chosen; the buy button shows its word once the art loads.
        tap(pro.findViewById(R.id.forever))
        assertTrue(pro.findViewById<View>(R.id.forever).isSelected && !pro.findViewById<View>(R.id.a7d).isSelected)
        tap(pro.findViewById(R.id.a7d))
        assertTrue(pro.findViewById<View>(R.id.a7d).isSelected && !pro.findViewById<View>(R.id.forever).isSelected)
        Explore.waitFor { pro.findViewById<ImageView>(R.id.ic).drawable != null }
        tap(pro.findViewById(R.id.ic))
        idle()
        val failed = ShadowDialog.getLatestDialog() as MultiOptionDialog
        assertEquals(pro.getString(R.string.qg), failed.findViewById<TextView>(R.id.message).text.toString())
        assertFalse(AdPrefs.isAdRemoved())
        assertFalse(pro.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.te).visibility)

        val terms = pro.findViewById<TextView>(R.id.a2i)
        // "Subscription Terms" opens the terms page, with its toolbar and paragraphs.
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)[1].onClick(terms)
        val page = Robolectric.buildActivity(LongTextActivity::class.java, shadowOf(pro).nextStartedActivity).setup().get()
        assertEquals(pro.getString(R.string.ua), page.supportActionBar!!.title.toString())
        assertTrue(Explore.texts(page.window.decorView).contains(pro.getString(R.string.tt)))

        // The close icon leaves the paywall.
        failed.dismiss()
        val again = Robolectric.buildActivity(ProMemberActivity::class.java, intent).setup().get()
        tap(again.findViewById(R.id.ho))
        assertTrue(again.isFinishing)

        try {
            BillingClient.setTestPurchases("inapp", listOf(Purchase(
                """{"orderId":"GPA.1","productIds":["${BillingManager.SKU_REMOVE_ADS}"],"purchaseTime":1,"purchaseToken":"t1","purchaseState":0,"acknowledged":true}""", "")))
            // Tapping the "restore" part of the terms line.
            (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)[0].onClick(terms)
            idle()
            assertTrue(AdPrefs.isAdRemoved())
            assertTrue(pro.isFinishing)
            assertEquals(View.GONE, main.findViewById<View>(R.id.te).visibility)
        } finally {
            BillingClient.setTestPurchases("inapp", emptyList())
            BillingManager.getInstance().restorePurchases(null, null)
            idle()
        }
    }
}
