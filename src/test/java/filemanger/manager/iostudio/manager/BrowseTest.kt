package filemanger.manager.iostudio.manager

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import filemanger.manager.iostudio.manager.func.http.LocalHttpService
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.util.StorageUtils
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What the explorer tests share: opening a folder as the app does, waiting, reading the screen. */
object Explore {
    val root: File get() = Environment.getExternalStorageDirectory()

    /** Lets background work and the main thread run until [done] holds or about 10 s have passed. */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(100) {
            if (done()) return true
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return done()
    }

    /**
     * The home screen reads the storage volumes off the main thread before any folder opens, and the app keeps
     * the primary path it found (StorageUtils); do the same for screens opened directly.
     */
    fun storageRead() {
        Thread { StorageUtils.getPrimaryStoragePath() }.apply { start(); join() }
    }

    /** Opens [dir] the way the home screen's adapters do: the custom action with a "path" extra. */
    fun open(dir: File): FileExploreActivity {
        storageRead()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent("files.fileexplorer.filemanager.action.file_explore").putExtra("path", dir.absolutePath)
        val info = ctx.packageManager.resolveActivity(intent, 0)
        assertNotNull("no activity for the file_explore action", info)
        intent.setClassName(ctx, info!!.activityInfo.name)
        // The activity binds LocalHttpService; the system hands it the service's binder.
        val service = Robolectric.buildService(LocalHttpService::class.java).create().get()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).setComponentNameAndServiceForBindService(
            ComponentName(ctx, LocalHttpService::class.java), service.onBind(Intent(ctx, LocalHttpService::class.java))
        )
        val activity = Robolectric.buildActivity(FileExploreActivity::class.java, intent).setup().get()
        waitFor { list(activity)?.adapter?.itemCount ?: 0 > 0 }
        return activity
    }

    fun list(activity: Activity): RecyclerView? = activity.findViewById(R.id.explore_list)

    /** The visible texts of the window and of the dialogs on top of it. */
    fun texts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(view)
        return out
    }

    /** The rows of the folder list, laid out on a tall screen. */
    fun rows(activity: Activity): List<View> {
        val list = list(activity)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts of [activity]'s whole window, laid out on a tall screen so every list row is bound. */
    fun screenTexts(activity: Activity): List<String> {
        val screen = activity.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 8000)
        return texts(screen)
    }

    /** The texts of the list's rows. */
    fun shown(activity: Activity): List<String> = rows(activity).flatMap { texts(it) }

    /** The list row that shows [name]. */
    fun row(activity: Activity, name: String): View = rows(activity).first { name in texts(it) }

    /** Long-presses the row of [name] (starts the selection) and lets the control bar come up. */
    fun select(activity: FileExploreActivity, name: String) {
        row(activity, name).performLongClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("common")?.view != null }
    }

    /**
     * Runs the services the screen started, as the system would, and returns them: one instance a service, which
     * gets every later start of it (ForegroundNotificationService starts itself again from onCreate).
     */
    fun runStartedServices(): List<Service> {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val started = LinkedHashMap<String, org.robolectric.android.controller.ServiceController<out Service>>()
        while (true) {
            val intent = app.nextStartedService ?: break
            val running = started[intent.component!!.className]
            if (running != null) {
                running.withIntent(intent).startCommand(0, started.size + 1)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Service>
            started[cls.name] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
        return started.values.map { it.get() }
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Test
    fun folderOpenedByActionListsItsFilesAndOpensSubfolders() {
        Device.prepare()
        File(Explore.root, "Documents/Work").mkdirs()
        val activity = Explore.open(File(Explore.root, "Documents"))
        val shown = Explore.shown(activity)
        assertEquals(2, Explore.rows(activity).size)
        assertTrue(shown.toString(), shown.containsAll(listOf("notes.txt", "Work")))
        assertEquals("Documents", activity.supportActionBar?.title)

        // A tap on a folder row opens it on top; back returns to the parent.
        Explore.row(activity, "Work").performClick()
        Explore.waitFor { activity.getCurrentPath()?.endsWith("Work") == true }
        assertEquals(File(Explore.root, "Documents/Work").absolutePath, activity.getCurrentPath())
        Explore.waitFor { activity.findViewById<View>(R.id.explore_empty)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.explore_empty).visibility)
        activity.onBackPressed()
        Explore.waitFor { activity.getCurrentPath()?.endsWith("Documents") == true }
        assertEquals(File(Explore.root, "Documents").absolutePath, activity.getCurrentPath())
    }
}
