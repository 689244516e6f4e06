package filemanger.manager.iostudio.manager

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.db.LanServerStore
import com.google.android.material.textfield.TextInputLayout
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filesystem.FileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

/** LAN (SortedActivity type 17): stored servers are listed; adding one through SmbDialog tests the connection first. */
@RunWith(RobolectricTestRunner::class)
class LanTest {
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
        Intent(ApplicationProvider.getApplicationContext(), SortedActivity::class.java).putExtra("type", 17)).setup().get()

    @Test
    fun storedServerIsListed() {
        Device.prepare()
        LanServerStore.save(0, "10.0.0.7", FileSystem.Protocol.SMB, 445, "", "", "OfficeNas", true, "", null, null)
        val activity = open()
        idleUntil { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)?.adapter?.itemCount == 1 }
        // The list is read through its adapter: a row is bound as the RecyclerView binds it.
        val rv = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        assertEquals(1, adapter.itemCount)
        val holder = adapter.createViewHolder(rv, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        assertTrue(texts(holder.itemView).toString(), texts(holder.itemView).contains("OfficeNas"))
    }

    @Test
    fun addingUnreachableServerShowsConnectionErrorAndStoresNothing() {
        Device.prepare()
        val activity = open()
        idleUntil { activity.findViewById<View>(R.id.c9)?.isShown == true }
        activity.findViewById<View>(R.id.c9).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // A port nobody listens on: the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        dialog.findViewById<TextInputLayout>(R.id.no).editText!!.setText("127.0.0.1")
        dialog.findViewById<TextInputLayout>(R.id.w3).editText!!.setText(port.toString())
        dialog.findViewById<CheckBox>(R.id.cz).isChecked = true
        dialog.findViewById<View>(R.id.u8).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.iy), ShadowToast.getTextOfLatestToast())
        assertTrue(LanServerStore.getAll().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(dialog.isShowing)
    }
}
