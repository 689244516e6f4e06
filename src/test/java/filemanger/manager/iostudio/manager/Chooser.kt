/*
 * Helpers that drive the app's dialogs and services under Robolectric by polling the main looper,
 * walking view trees and tapping rows or labelled views. A test usually gets the showing dialog
 * from dialog(), walks into a folder with open(), confirms with press() and then runs the queued
 * copy with runStartedCopy(). explorer() has to register the HTTP service binder before it builds
 * the activity, so that the activity's bind call finds it.
 */
package filemanger.manager.iostudio.manager

import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import filemanger.manager.iostudio.manager.service.CopyService
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The steps a user takes in the app's folder chooser (ChoosePathDialog): shared by the job tests of this package. */
internal object Chooser {
    /**
     * Polls up to 150 times, sleeping 30 ms of real time and advancing the looper by 100 ms each
     * round, so about 15 s of looper time in all.
     */
    fun idleUntil(check: () -> Boolean): Boolean {
        repeat(150) {
            if (check()) return true
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // One last check after the loop, so a condition met in the final round still counts; it
        // returns false instead of throwing, and the caller decides.
        return check()
    }

    /**
     * Depth-first and parent before children, all into the one shared list.
     */
    fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    fun dialog(): Dialog {
        // The latest dialog may be null or already dismissed, so this waits until one is showing.
        assertTrue("no chooser shown", idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog()
    }

    /** Taps the rows named, one after another (volume first, then folders). */
    fun open(dialog: Dialog, vararg names: String) {
        for (name in names) {
            // The tree is walked again for each name, because each tap can change which rows the
            // list holds.
            val list = views(dialog.window!!.decorView).filterIsInstance<ListView>().first()
            val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
            // Rows are matched by their adapter item's toString(); with duplicate labels, the
            // first one wins.
            val pos = rows.indexOf(name)
            assertTrue("$name not in $rows", pos >= 0)
            list.performItemClick(null, pos, pos.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun press(dialog: Dialog, text: String) {
        // Buttons are TextViews too, so this finds them by label; it throws if no view has exactly
        // that text.
        views(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Binds FileExploreActivity's LocalHttpService as the platform does (Robolectric hands in no name or binder). */
    fun explorer(path: String, extras: Intent = Intent()): FileExploreActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val service = Intent(app, filemanger.manager.iostudio.manager.func.http.LocalHttpService::class.java)
        val binder = Robolectric.buildService(filemanger.manager.iostudio.manager.func.http.LocalHttpService::class.java, service).create().get().onBind(service)
        shadowOf(app).setComponentNameAndServiceForBindService(service.component, binder)
        // putExtra changes the caller's extras Intent in place and returns it.
        return Robolectric.buildActivity(FileExploreActivity::class.java, extras.putExtra("path", path)).setup().get()
    }

    /** Runs the CopyService start the chooser asked for. */
    fun runStartedCopy() {
        // nextStartedService removes the oldest queued start, so each call handles one request.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService
        assertEquals(CopyService::class.java.name, intent?.component?.className)
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(CopyService::class.java, intent).create().startCommand(0, 1)
    }
}
