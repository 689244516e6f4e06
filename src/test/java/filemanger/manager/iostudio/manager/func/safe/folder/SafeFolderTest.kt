/*
 * Exercises the safe folder screen under Robolectric, where started activities and services never
 * run on their own. Each step reads the recorded intent from a shadow, builds the target by hand,
 * and routes results back with receiveResult. The helpers alternate real sleeps with main-looper
 * idling, so background threads and posted UI work both advance. The list is laid out on a fixed
 * 1080x8000 area so that each item has a child view. The first test follows two camera photos
 * through setup, moving in, sorting, a PIN change, viewing, moving out and deleting. The second
 * checks that the forgotten-PIN path ends in a mail intent to the stored address.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import filemanger.manager.iostudio.manager.Chooser
import filemanger.manager.iostudio.manager.Explore
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.PickActivity
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity
import filemanger.manager.iostudio.manager.operations.TaskService
import org.robolectric.shadows.ShadowActivity
import android.os.Environment
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import android.preference.PreferenceManager
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import androidx.test.core.app.ApplicationProvider
import app.storage.MediaItem
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.service.CopyService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import android.graphics.Bitmap
import android.graphics.Canvas
import filemanger.manager.iostudio.manager.tap
import org.robolectric.annotation.GraphicsMode

/** Safe folder (job 27): from the drawer, a PIN set on the keypad; files picked together go in encrypted (the add button asks for more), one opens, its picture decrypted, and comes out unchanged, another is deleted. */
@RunWith(RobolectricTestRunner::class)
class SafeFolderTest {
    /**
     * Polls for up to 15 seconds. Each round sleeps 30 ms and then runs main-looper tasks due
     * within 100 ms. On timeout it returns without failing, so every caller asserts afterwards.
     */
    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Runs the same sleep-and-idle round a fixed n times, for work that has no condition to wait
     * on.
     */
    private fun frames(n: Int) = repeat(n) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun tap(activity: Activity, id: Int) {
        // Lets pending layout and posts run first, so the view exists and has been measured. A
        // width of 0 means it has not been laid out.
        frames(3)
        val view = activity.findViewById<View>(id)
        // The failure message uses the id's resource entry name, so it shows which view was
        // missing.
        assertTrue(activity.resources.getResourceEntryName(id) + " not shown", view.isShown && view.width > 0)
        view.performClick()
        frames(3)
    }

    /** Runs the next started [service], as the system does (the app's other services are not run here). */
    private fun run(service: Class<out Service>) {
        // Pumps the looper first so the start request has been recorded. Only the matching service
        // is created and started once, with start id 1. If no matching intent is found, error
        // fails the test.
        frames(5)
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var intent = app.nextStartedService
        // Intents for services of other classes are popped and dropped here until a match is found
        // or the queue is empty.
        while (intent != null && intent.component?.className != service.name) intent = app.nextStartedService
        Robolectric.buildService(service, intent ?: error("${service.simpleName} not started")).create().startCommand(0, 1)
    }

    /** The safe folder's rows, laid out on a tall screen. */
    private fun rows(activity: Activity): List<View> {
        // Exact 1080x8000 measure and layout specs make the RecyclerView bind every item these
        // tests put in it, so childCount equals the number of files.
        val list = activity.findViewById<RecyclerView>(R.id.xf)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Taps an entry of the toolbar's options menu, which shows with its title. */
    private fun menu(activity: Activity, id: Int) {
        // Fails if the item is hidden or has an empty title. performIdentifierAction then runs the
        // item's handler without touching any view.
        val item = activity.findViewById<Toolbar>(R.id.a4l).menu.findItem(id)
        assertTrue(item.isVisible && item.title!!.isNotEmpty())
        activity.findViewById<Toolbar>(R.id.a4l).menu.performIdentifierAction(id, 0)
        frames(3)
    }

    /**
     * Returns the first laid-out row whose visible texts include the name, and throws
     * NoSuchElementException if none does.
     */
    private fun row(activity: Activity, name: String) = rows(activity).first { name in Explore.texts(it) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun severalFilesGoInOnePickOneOpensAndComesOutUnchangedAnotherIsDeleted() {
        Device.prepare()
        val camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
        val photo = File(camera, "photo.png")
        // original keeps photo.png's bytes for the byte-for-byte check after the round trip out of
        // the safe folder.
        val original = photo.readBytes()
        // trip.png is a byte copy of photo.png. copyTo throws if trip.png already exists.
        photo.copyTo(File(camera, "trip.png"))
        val main = Device.launch()!!
        main.findViewById<View>(R.id.tf).performClick()
        // The drawer click only records an intent, so the safe folder activity is built from it
        // here.
        val activity = Robolectric.buildActivity(SafeFolderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { activity.findViewById<View>(R.id.l6)?.isShown == true }
        tap(activity, R.id.l6)
        idleUntil { activity.findViewById<View>(R.id.p9) != null }
        // Four key taps enter the PIN. The PIN change later taps the same ids in reverse order.
        for (key in listOf(R.id.p9, R.id.p_, R.id.pa, R.id.pb)) activity.findViewById<View>(key).performClick()
        idleUntil { activity.findViewById<EditText>(R.id.l2) != null }
        repeat(2) {
            activity.findViewById<EditText>(R.id.l2).setText("ann@example.org")
            shadowOf(activity).clickMenuItem(R.id.k7)
            frames(10)
        }
        // Waits until PinLockFragment.hasPin reports a stored PIN and the same view tapped first
        // is shown again.
        idleUntil { PinLockFragment.hasPin() && activity.findViewById<View>(R.id.l6)?.isShown == true }
        // The hint under the empty folder shows only while it is empty.
        val hint = { activity.findViewById<View>(R.id.emptyText).isShown }
        assertTrue(hint())

        // "Move to safe folder" opens the picker, which asks for several files: both photos go in one pick.
        tap(activity, R.id.l6)
        // This record is kept so the picker's result can be delivered back against the same
        // request.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickActivity::class.java, pick.intent).setup().get()
        var browse: ShadowActivity.IntentForResult? = null
        // Each poll pops one recorded start-for-result. The loop ends only when one targets
        // FileExploreActivity, and any others are dropped.
        idleUntil { browse = shadowOf(picker).nextStartedActivityForResult; browse?.intent?.component?.className == FileExploreActivity::class.java.name }
        // The browser is built from a copy of the request intent at the path it carries.
        val explorer = Chooser.explorer(browse!!.intent.getStringExtra("path")!!, Intent(browse!!.intent))
        // Opens DCIM and then Camera, waiting each time for the name to be listed before clicking
        // it.
        for (folder in listOf("DCIM", "Camera")) {
            Explore.waitFor { folder in Explore.shown(explorer) }
            Explore.row(explorer, folder).performClick()
        }
        Explore.waitFor { "trip.png" in Explore.shown(explorer) }
        // Clicking both rows in turn selects both photos in a single pick.
        Explore.row(explorer, "photo.png").performClick()
        Explore.row(explorer, "trip.png").performClick()
        tap(explorer, R.id.u9)
        // Results travel back in reverse order: from the browser to the picker, then from the
        // picker to the safe folder. Each is matched by its original request intent.
        shadowOf(picker).receiveResult(browse!!.intent, shadowOf(explorer).resultCode, shadowOf(explorer).resultIntent)
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title)?.text == activity.getString(R.string.ly) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.w6).performClick()
        // The move itself runs in CopyService. Until it runs, nothing leaves the camera folder.
        run(CopyService::class.java)
        idleUntil { camera.list()!!.isEmpty() && rows(activity).size == 2 }
        assertEquals(listOf<String>(), camera.list()!!.toList())
        assertEquals(2, rows(activity).size)
        assertFalse(hint())
        // The add button at the bottom end asks for more files.
        tap(activity.findViewById<View>(R.id.c4))
        assertEquals(PickActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // Each row holds its stored file: kept encrypted.
        val stored = rows(activity).map { File((it.tag as MediaItem).name) }
        // Fails if a stored file is missing or is byte-identical to the original picture, so each
        // one must exist and differ from it.
        stored.forEach { assertFalse(it.path, !it.isFile || it.readBytes().contentEquals(original)) }

        // The options menu sorts the list (name, Z to A) and changes the PIN: the current one, then the new one twice;
        // the folder locks again and the new PIN opens it.
        menu(activity, R.id.a0x)
        val sort = ShadowDialog.getLatestDialog()
        for (id in listOf(R.id.a12, R.id.a11, R.id.w6)) sort.findViewById<View>(id).performClick()
        val names = { rows(activity).flatMap { Explore.texts(it) }.filter { it.endsWith(".png") } }
        // In Z-to-A name order, "trip.png" comes before "photo.png" because 't' sorts after 'p'.
        idleUntil { names() == listOf("trip.png", "photo.png") }
        assertEquals(listOf("trip.png", "photo.png"), names())
        menu(activity, R.id.rn)
        // Sixteen taps: the keys in their first order once, then the reversed sequence three
        // times, which covers the new PIN, its confirmation and the unlock after the folder locks.
        // Every tap asserts that its key is shown.
        for (key in listOf(R.id.p9, R.id.p_, R.id.pa, R.id.pb) + List(3) { listOf(R.id.pb, R.id.pa, R.id.p_, R.id.p9) }.flatten()) tap(activity, key)
        idleUntil { activity.findViewById<View>(R.id.xf) != null && rows(activity).size == 2 }
        assertEquals(2, rows(activity).size)

        // A tap opens the photo; a long press selects it and "Move" puts it back, unchanged.
        row(activity, "photo.png").performClick()
        // The row tap records a start of ImageActivity, which is built from that intent.
        val viewer = Robolectric.buildActivity(ImageActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("photo.png", viewer.title.toString())
        // It shows the picture, decrypted: the screen's centre as drawn.
        val centre = { val root = viewer.window.decorView; Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }.getPixel(root.width / 2, root.height / 2) }
        // Only the decrypted picture can give this centre pixel, because the stored bytes differ
        // from the original.
        idleUntil { centre() == 0xFF3366CC.toInt() }
        assertEquals(0xFF3366CC.toInt(), centre())
        row(activity, "photo.png").performLongClick()
        tap(activity, R.id.s9)
        run(CopyService::class.java)
        // The move back is done once photo.png exists in the camera folder again and only one row
        // remains.
        idleUntil { photo.exists() && rows(activity).size == 1 }
        // The restored file must match, byte for byte, the bytes read before encryption.
        assertArrayEquals(original, photo.readBytes())

        // "Delete" removes the other one from the safe folder.
        row(activity, "trip.png").performLongClick()
        tap(activity, R.id.jg)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.w6).performClick()
        // The delete confirmed in the dialog is carried out by TaskService, which must be run by
        // hand.
        run(TaskService::class.java)
        idleUntil { rows(activity).isEmpty() }
        assertTrue(rows(activity).isEmpty())
        idleUntil { hint() }
        assertTrue(hint())
        // The encrypted files are gone from disk too, and trip.png was not put back in the camera
        // folder.
        assertTrue(stored.none { it.exists() })
        assertFalse(File(camera, "trip.png").exists())
    }

    @Test
    fun forgottenPinMailIsNotSentAndOffersOwnMailApp() {
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Writes a PIN and an address straight into default preferences, so the activity starts
        // with them already set. commit writes synchronously, before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_pin", "1234").putString("_email", "ann@example.org").commit()
        val activity = Robolectric.buildActivity(SafeFolderActivity::class.java).setup().get()
        idleUntil { activity.findViewById<android.view.View>(R.id.vk)?.isShown == true }
        activity.findViewById<android.view.View>(R.id.vk).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.w6).performClick()
        // Confirming leads to a second dialog. The wait ends once its title reads the gd string.
        idleUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title)?.text == app.getString(R.string.gd) }
        val failed = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.gd), failed.findViewById<TextView>(R.id.title).text.toString())
        failed.findViewById<android.view.View>(R.id.w6).performClick()
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does.
        // The !! fails the test if it is absent.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:ann@example.org", mail.dataString)
    }
}
