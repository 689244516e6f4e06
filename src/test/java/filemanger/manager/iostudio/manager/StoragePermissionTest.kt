/*
 * Runs the first launch without all-files access. The app-op is set to ignored and the permission
 * is denied before MainActivity is created, so a ConfirmDialog must appear. A tap in the dialog
 * starts the settings request. Replaying that request as cancelled must bring the dialog back.
 * Switching the app-op to allowed and replaying an OK result must then show the home labels.
 * idle() lets the main looper and background work settle between steps.
 */
package filemanger.manager.iostudio.manager

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.dialog2.ConfirmDialog
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.greenrobot.eventbus.EventBus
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
class StoragePermissionTest {
    /**
     * Runs thirty rounds of a 30 ms real sleep plus 100 ms of looper time. The sleep gives other
     * threads real time, while idleFor runs posted and delayed main-thread tasks. This adds up to
     * about 3 s of simulated time.
     */
    private fun idle() = repeat(30) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun texts(a: Activity): List<String> {
        val out = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(a.window.decorView)
        return out
    }

    /** The permission card asks for all-files access; a refusal asks again, a grant loads the home. */
    @Test
    fun withoutAllFilesAccessAsksAndLoadsHomeAfterGrant() {
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // All-files access is an app-op that the settings page switches.
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Sticky events are delivered on registration, so any left on the process-wide default bus
        // are cleared before the activity registers.
        EventBus.getDefault().removeAllStickyEvents()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ConfirmDialog && dialog.isShowing)

        tap(dialog.findViewById(R.id.ui))
        var request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        // The request must target this package's own settings entry through a package: scheme URI.
        assertEquals("package:" + app.packageName, request.intent.dataString)
        // Back from the settings page without the grant: asked again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ConfirmDialog && dialog.isShowing)

        tap(dialog.findViewById(R.id.ui))
        request = shadowOf(activity).nextStartedActivityForResult
        // The mode is switched before the result is delivered; in the reverse order, RESULT_OK
        // would arrive while access is still ignored.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(texts(activity).toString(), texts(activity).containsAll(listOf("Internal storage", "Images", "Documents")))
    }
}
