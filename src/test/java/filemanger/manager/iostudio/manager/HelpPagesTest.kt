/*
 * Taps each of three settings rows in turn and checks that the tap starts WebActivity. It then
 * builds that activity from the intent the tap started and compares the URL its shadow WebView
 * last loaded with the expected page.
 */
package filemanger.manager.iostudio.manager

import android.view.View
import android.webkit.WebView
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpPagesTest {
    /** FAQ, terms and policy rows open WebActivity, which loads its page (the shadow WebView fetches nothing). */
    @Test
    fun settingsRowsOpenTheirPages() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val pages = mapOf(
            R.id.detailItemLayoutThree to "https://appvendor.example/xfile/help.html",
            R.id.termsOfUseView to "https://appvendor.example/website/policy/XFolder/TermsOfUse.html",
            R.id.policyView to "https://appvendor.example/website/policy/XFolder/PrivacyPolicy.html",
        )
        for ((row, url) in pages) {
            tap(settings.findViewById(row))
            // nextStartedActivity takes the intent off Robolectric's queue, so each pass of the
            // loop reads the intent that its own tap started.
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.a73)).lastLoadedUrl)
        }
    }
}
