package filemanger.manager.iostudio.manager

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.db.CloudAccountStore
import app.cloud.CloudStorage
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Cloud drives (SortedActivity type 4): stored accounts are listed; with none, the add dialog opens and sign-in stays on this machine. */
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
        Intent(ApplicationProvider.getApplicationContext(), SortedActivity::class.java).putExtra("type", 4)).setup().get()

    @Test
    fun storedAccountIsListed() {
        Device.prepare()
        CloudAccountStore.addAccount("ann@example.org", CloudStorage.TYPE_ONE_DRIVE, "Ann")
        val activity = open()
        idleUntil { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)?.adapter?.itemCount == 1 }
        // The list is read through its adapter: a row is bound as the RecyclerView binds it.
        val rv = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        assertEquals(1, adapter.itemCount)
        val holder = adapter.createViewHolder(rv, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        assertTrue(texts(holder.itemView).toString(), texts(holder.itemView).contains("ann@example.org"))
    }

    @Test
    fun noAccountOpensAddDialogAndOneDriveSignInStaysLocal() {
        Device.prepare()
        val activity = open()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val list = chooser.listView
        assertEquals(3, list.adapter.count)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idleUntil { ShadowDialog.getLatestDialog() !== chooser }
        val signIn = ShadowDialog.getLatestDialog()
        val web = signIn.window!!.decorView.let { find(it) }!!
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("http://127.0.0.1:9/"))
        signIn.cancel()
        repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(CloudAccountStore.getAccounts().isEmpty())
        assertTrue(chooser.isShowing)
    }

    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
