/*
 * Launches the main screen and taps each drawer entry in turn, checking the activity intent that
 * each one starts. The local open() opens the drawer again before every tap, lets the looper run
 * and pops the next started activity. The SD card and USB entries are checked only for being
 * hidden.
 */
package filemanger.manager.iostudio.manager

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.storage.UsbStorageInfo
import app.util.FileUtil
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /** Each drawer entry opens its screen; SD card and USB show only once such a volume is found. */
    @Test
    fun drawerItemsOpenTheirScreens() {
        Device.prepare()
        val main = Device.launch() as MainActivity
        main.findViewById<DrawerLayout>(R.id.kh).openDrawer(GravityCompat.START, false)
        // Right after launch, with no extra volume found, neither entry is visible.
        assertFalse(main.findViewById<View>(R.id.tg).isShown || main.findViewById<View>(R.id.tj).isShown)
        fun open(id: Int): Intent {
            main.findViewById<DrawerLayout>(R.id.kh).openDrawer(GravityCompat.START, false)
            tap(main.findViewById(id))
            // Five rounds advance the looper by 500 ms in all, so that delayed launches get
            // posted.
            repeat(5) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            // Pops the oldest start; if the tap started nothing, this is null and the component!!
            // below throws.
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(ProMemberActivity::class.java.name, open(R.id.te).component!!.className)
        // This entry starts a chooser, so the check reads the wrapped intent's action.
        assertEquals(Intent.ACTION_SEND, open(R.id.ti).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(SettingActivity::class.java.name, open(R.id.th).component!!.className)
        open(R.id.t_).let {
            assertEquals(FileExploreActivity::class.java.name, it.component!!.className)
            // The storage entry passes a UsbStorageInfo whose path is the external storage root.
            assertEquals(Environment.getExternalStorageDirectory().absolutePath, it.getParcelableExtra<UsbStorageInfo>("data")!!.getPath())
        }
        for ((id, type) in listOf(R.id.t8 to 4, R.id.t9 to 14, R.id.tb to 10, R.id.ta to 17)) {
            val intent = open(id)
            assertEquals(SortedActivity::class.java.name, intent.component!!.className)
            // The default of -1 makes a missing type extra fail the check.
            assertEquals(type, intent.getIntExtra("type", -1))
        }
        open(R.id.td).let {
            assertEquals(FileExploreActivity::class.java.name, it.component!!.className)
            // The recycle bin opens as a plain explorer on the bin directory.
            assertEquals(FileUtil.getRecycleBinDir().absolutePath, it.getStringExtra("path"))
        }
        assertEquals(SafeFolderActivity::class.java.name, open(R.id.tf).component!!.className)
    }
}
