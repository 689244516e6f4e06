package filemanger.manager.iostudio.manager

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.dialog2.MultiOptionDialog
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cloud.CloudExploreFragment
import app.model.LocalFile
import com.dropbox.core.android.AuthActivity
import app.util.FileUtil
import filemanger.manager.iostudio.manager.func.cloud.CloudExploreActivity
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import filemanger.manager.iostudio.manager.func.http.LocalHttpService
import androidx.test.core.app.ApplicationProvider
import app.db.CloudAccountStore
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Duration

/** Cloud drives (SortedActivity type 4): with no account the add dialog opens; sign-in and the drive's calls stay on this machine. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @Before fun local() { System.setProperty("cloud.server", "http://127.0.0.1:9") }
    @After fun clear() { System.clearProperty("cloud.server") }

    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.visibility == View.VISIBLE) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        return out
    }

    private fun open() = Robolectric.buildActivity(SortedActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), SortedActivity::class.java).putExtra("type", 4)).setup()

    /** Picks entry [which] of the add dialog that opens on the empty cloud list. */
    private fun choose(which: Int): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        chooser.listView.performItemClick(chooser.listView.adapter.getView(which, null, chooser.listView), which, which.toLong())
        return chooser
    }

    @Test
    fun noAccountOpensAddDialogAndOneDriveSignInStaysLocal() {
        Device.prepare()
        open()
        val chooser = choose(1)
        assertEquals(3, chooser.listView.adapter.count)
        idleUntil { ShadowDialog.getLatestDialog() !== chooser }
        val signIn = ShadowDialog.getLatestDialog()
        val web = signIn.window!!.decorView.let { find(it) }!!
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("http://127.0.0.1:9/"))
        signIn.cancel()
        repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(CloudAccountStore.getAccounts().isEmpty())
        assertTrue(chooser.isShowing)

        // Chosen again, a refused sign-in (the page sends the user back with error=access_denied) says so.
        chooser.listView.performItemClick(chooser.listView.adapter.getView(1, null, chooser.listView), 1, 1L)
        idleUntil { ShadowDialog.getLatestDialog() !== signIn }
        val again = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val redirect = Uri.parse(shadowOf(again).lastLoadedUrl).getQueryParameter("redirect_uri")
        assertTrue(shadowOf(again).webViewClient.shouldOverrideUrlLoading(again, "$redirect?error=access_denied"))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(chooser.context.getString(R.string.al), ShadowToast.getTextOfLatestToast())
        assertTrue(CloudAccountStore.getAccounts().isEmpty())
    }

    /** Google Drive with nobody signed in to Play services: the account is added, its drive can't be read, and the user is told sign-in failed. */
    @Test
    fun googleDriveWithNobodySignedInSaysSignInFailed() {
        Device.prepare()
        val cloud = open().get()
        choose(0)
        val pick = shadowOf(cloud).nextStartedActivityForResult
        shadowOf(cloud).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"))
        val accounts = cloud.findViewById<RecyclerView>(R.id.xf)
        idleUntil { accounts.adapter?.itemCount == 1 }
        accounts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        accounts.layout(0, 0, 1080, 2000)
        accounts.getChildAt(0).performClick()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val service = Intent(app, LocalHttpService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(service.component,
            Robolectric.buildService(LocalHttpService::class.java, service).create().get().onBind(service))
        Robolectric.buildActivity(CloudExploreActivity::class.java, shadowOf(cloud).nextStartedActivity).setup()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(cloud.getString(R.string.al), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dropboxSignInStartsAndComesBackWithNoAccount() {
        Device.prepare()
        val screen = open()
        val chooser = choose(2)
        // Dropbox's own sign-in screen (the SDK's AuthActivity) opens the browser at Dropbox's sign-in page, here on this machine.
        val signIn = shadowOf(screen.get()).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, signIn.component!!.className)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, signIn).setup().get()
        val page = shadowOf(auth).nextStartedActivity.dataString!!
        assertTrue(page, page.startsWith("https://127.0.0.1/1/connect?"))
        // The user comes back without signing in: no account, the choice stays open.
        screen.pause().resume()
        repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(CloudAccountStore.getAccounts().isEmpty())
        assertTrue(chooser.isShowing)
    }

    /** Starts the OneDrive stand-in (stubs/onedrive) over [folder] on 127.0.0.1, as the README does, and points the app at it. */
    private fun startServer(folder: File): Process {
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Xmx64m",
            "stubs/onedrive/OneDriveServer.java", "0", folder.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = server.inputStream.bufferedReader().readLine()
        System.setProperty("cloud.server", Regex("http://\\S+").find(line)!!.value)
        return server
    }

    /** The rows of the cloud folder list, laid out on a tall screen. */
    private fun rows(activity: CloudExploreActivity): List<View> {
        val list = (activity.supportFragmentManager.findFragmentByTag("explore") as CloudExploreFragment).view as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun row(activity: CloudExploreActivity, name: String): View? = rows(activity).firstOrNull { name in texts(it) }

    @Test
    fun oneDriveSignInListOpenUploadRenameDelete() {
        val drive = Files.createTempDirectory("onedrive").toFile()
        File(drive, "Work").mkdirs()
        File(drive, "Work/plan.txt").writeText("Plan\n")
        val server = startServer(drive)
        val screens = mutableListOf<ActivityController<*>>()
        try {
            Device.prepare()
            // FileUtil keeps the download cache path of the first test in this JVM (a static): it has the device's free space too.
            ShadowStatFs.registerStats(FileUtil.getCacheDir(), 16_000_000, 8_000_000, 8_000_000)
            val cloud = open().also { screens.add(it) }.get()
            val chooser = choose(1)
            idleUntil { ShadowDialog.getLatestDialog() !== chooser }
            // The sign-in page: the WebView loads authorize, which sends it back to the redirect address.
            val web = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
            val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, page.getHeaderField("Location")))
            val mail = System.getProperty("user.name") + "@localhost"
            val accounts = cloud.findViewById<RecyclerView>(R.id.xf)
            idleUntil { accounts.adapter?.itemCount == 1 }

            // Upload, part 1: "Copy here" (More) on notes.txt in the local browser; the paste bar follows into the drive.
            val local = Explore.open(File(Explore.root, "Documents"))
            Explore.select(local, "notes.txt")
            pressMore(local, R.id.ig)
            accounts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            accounts.layout(0, 0, 1080, 2000)
            (0 until accounts.childCount).map { accounts.getChildAt(it) }.first { mail in texts(it) }.performClick()

            // The account opens in the cloud explorer (which binds LocalHttpService) at the drive's root.
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            val service = Intent(app, LocalHttpService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(service.component,
                Robolectric.buildService(LocalHttpService::class.java, service).create().get().onBind(service))
            val explorer = Robolectric.buildActivity(CloudExploreActivity::class.java, shadowOf(cloud).nextStartedActivity).setup().also { screens.add(it) }.get()
            idleUntil { explorer.supportFragmentManager.findFragmentByTag("explore")?.view != null && row(explorer, "Work") != null }
            row(explorer, "Work")!!.performClick()
            idleUntil { row(explorer, "plan.txt") != null }

            // Upload, part 2: Paste in Work; CopyService uploads it and the folder is listed again.
            val paste = explorer.findViewById<View>(R.id.v9)
            assertTrue(paste.isEnabled)
            tap(paste)
            idleUntil { explorer.supportFragmentManager.findFragmentByTag("paste") == null }
            Explore.runStartedServices()
            idleUntil { row(explorer, "notes.txt") != null }
            assertEquals("Shopping list\n", File(drive, "Work/notes.txt").readText())

            // Download: a tap on plan.txt downloads it and opens it in the text viewer.
            row(explorer, "plan.txt")!!.performClick()
            Explore.runStartedServices()
            var opened: Intent? = null
            idleUntil {
                opened = generateSequence { shadowOf(explorer).nextStartedActivity }.firstOrNull { it.component?.className == DocViewActivity::class.java.name }
                opened != null
            }
            assertEquals("Plan\n", File((opened!!.getSerializableExtra("file") as LocalFile).absolutePath).readText())

            // Rename, then delete, from the control bar of a long-pressed file.
            fun press(name: String, button: Int, confirm: MultiOptionDialog.() -> Unit) {
                row(explorer, name)!!.performLongClick()
                idleUntil { explorer.supportFragmentManager.findFragmentByTag("common")?.view != null }
                tap(explorer.supportFragmentManager.findFragmentByTag("common")!!.requireView().findViewById(button))
                idleUntil { (ShadowDialog.getLatestDialog() as? MultiOptionDialog)?.isShowing == true }
                val dialog = ShadowDialog.getLatestDialog() as MultiOptionDialog
                dialog.confirm()
                dialog.getPositiveButton().performClick()
                idleUntil { !dialog.isShowing }
                Explore.runStartedServices()
            }
            press("notes.txt", R.id.y2) { findViewById<EditText>(R.id.y0).setText("list.txt") }
            idleUntil { row(explorer, "list.txt") != null }
            assertEquals(listOf("list.txt", "plan.txt"), File(drive, "Work").list()!!.sorted())
            press("list.txt", R.id.jg) {}
            idleUntil { row(explorer, "list.txt") == null }
            assertEquals(listOf("plan.txt"), File(drive, "Work").list()!!.toList())
        } finally {
            // The screens leave the event bus, which outlives the test.
            screens.reversed().forEach { it.pause().stop().destroy() }
            server.destroy()
            drive.deleteRecursively()
        }
    }

    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
