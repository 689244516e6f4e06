/*
 * Opens the image viewer the way the file lists open an image, then checks what it offers for one
 * picture: rotating and deleting, saving an edited copy, and setting the picture as wallpaper. The
 * @Before step clears ImageCache and fills it with only this photo before FileOpener.openImage, so
 * the pager has one page. openImage only records the start, so the viewer is built from that
 * intent. Child screens are reached the same way through next, and settle pumps the main looper
 * until a condition holds or 100 rounds pass.
 */
package filemanger.manager.iostudio.manager.func.video.image

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.cache.ImageCache
import app.model.LocalFile
import app.util.FileOpener
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.torsavia.screenrecorder.activities.PhotoEditActivity
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.wallpaper.WallpaperDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewImagesTest {
    /**
     * The photo is never created here, so it must already be on storage when each test starts.
     */
    private val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.png")
    private lateinit var viewer: ImageActivity

    private fun settle(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Opened as the file lists open an image: ImageCache filled, then FileOpener.openImage. */
    @Before
    fun openViewer() {
        Device.prepare()
        val home = Device.launch()!!
        val file = LocalFile(photo)
        // Clearing first leaves this photo as the only item, which is why index 0 is passed and a
        // count of 1 is awaited.
        ImageCache.clear()
        ImageCache.setItems(arrayListOf(app.storage.FileItem(file)))
        FileOpener.openImage(file, home, 0)
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, started.component!!.className)
        viewer = Robolectric.buildActivity(ImageActivity::class.java, started).setup().get()
        settle { pager().adapter?.itemCount == 1 }
    }

    private fun pager() = viewer.findViewById<ViewPager2>(R.id.a6x)

    /**
     * Pops the next recorded start. It fails if the start targets another class, and otherwise
     * returns the intent to build that activity.
     */
    private fun next(activity: Activity, cls: Class<*>): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    /** The screen's centre as drawn; the display draws every frame, Robolectric's frames draw nothing. */
    private fun centre(): Int {
        val root = viewer.window.decorView
        // The bitmap matches the window size, so the centre read below is the centre of the
        // screen.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        return screen.getPixel(root.width / 2, root.height / 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun showsRotatesAndDeletes() {
        assertEquals(1, pager().adapter!!.itemCount)
        assertEquals("photo.png", viewer.title.toString())
        // The image view starts loading the picture when first drawn.
        settle { centre() == 0xFF3366CC.toInt() }
        assertEquals(0xFF3366CC.toInt(), centre())
        viewer.findViewById<View>(R.id.ym).performClick()
        // settle { false } never ends early: it always runs all 100 rounds, about 3 s of real
        // sleep and 10 s of looper time, so the rotation can finish.
        settle { false }
        // A ViewPager2's only child is its internal RecyclerView, and that RecyclerView's first
        // child is the page holding the image view.
        val image = (pager().getChildAt(0) as RecyclerView).getChildAt(0).findViewById<SubsamplingScaleImageView>(R.id.image)
        // After the one rotation tap, the orientation must read 90.
        assertEquals(90, image.orientation)

        viewer.findViewById<View>(R.id.jd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        // The deletion takes effect only after this confirmation in the dialog.
        dialog.findViewById<View>(R.id.w6).performClick()
        settle { !photo.exists() }
        assertFalse(photo.exists())
    }

    @Test
    fun editCropsRotatesAndSavesCopy() {
        viewer.findViewById<View>(R.id.ks).performClick()
        val edit = Robolectric.buildActivity(PhotoEditActivity::class.java, next(viewer, PhotoEditActivity::class.java)).setup().get()
        val image = edit.findViewById<android.widget.ImageView>(R.id.photo_edit_image)
        // Waits for the picture to load before the crop tool is opened.
        settle { image.drawable != null }
        edit.findViewById<View>(R.id.photo_edit_crop).performClick()
        settle { false }
        // The 3:4 crop type, tapped as a finger does: 64x48 gives 36x48.
        val types = edit.findViewById<RecyclerView>(R.id.xf)
        val item = (0 until types.childCount).map { types.getChildAt(it) as TextView }.single { it.text == "3:4" }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The event coordinates are the item's centre in the list's own coordinates, because x
            // and y are relative to the parent. This lets the list's touch handling make the pick.
            types.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, item.x + item.width / 2f, item.y + item.height / 2f, 0))
        }
        edit.findViewById<View>(R.id.hr).performClick()
        // Cropping the 64x48 picture to 3:4 keeps the full height of 48 and gives a width of
        // 48*3/4 = 36.
        settle { image.drawable?.intrinsicWidth == 36 }
        edit.findViewById<View>(R.id.photo_edit_rotate).performClick()
        edit.findViewById<View>(R.id.photo_edit_save).performClick()
        val root = Environment.getExternalStorageDirectory()
        // Any file under storage whose name starts with "photo", other than photo.png itself,
        // counts as the saved copy.
        fun copies() = root.walk().filter { it.isFile && it.name != "photo.png" && it.name.startsWith("photo") }.toList()
        settle { edit.isFinishing && copies().isNotEmpty() }
        val bitmap = android.graphics.BitmapFactory.decodeFile(copies().single().path)
        // A quarter turn of 36x48 swaps the sides, so the copy is 48 wide and 36 high.
        assertEquals(48, bitmap.width)
        assertEquals(36, bitmap.height)
        assertTrue(photo.exists())
        // The saved copy joins the viewer's list, which makes two pages.
        assertEquals(2, pager().adapter!!.itemCount)
    }

    @Test
    fun setsAsWallpaper() {
        viewer.findViewById<View>(R.id.a01).performClick()
        val detail = Robolectric.buildActivity(WallpaperDetailActivity::class.java, next(viewer, WallpaperDetailActivity::class.java)).setup().get()
        // Waits for the picture to load before the set button is tapped.
        settle { detail.findViewById<android.widget.ImageView>(R.id.wallpaper_image).drawable != null }
        detail.findViewById<View>(R.id.wallpaper_set).performClick()
        settle { detail.isFinishing }
        assertTrue(detail.isFinishing)
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast())
        // The shadow WallpaperManager keeps the bitmap that was set for FLAG_SYSTEM.
        val wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        // The picture, as the screen shows it: its colour and its 4:3 shape.
        assertEquals(0xFF3366CC.toInt(), wallpaper.getPixel(0, 0))
        // width*3 == height*4 checks a 4:3 ratio without integer division. A 64x48 bitmap, for
        // example, gives 192 on both sides.
        assertEquals(wallpaper.width * 3, wallpaper.height * 4)
    }
}
