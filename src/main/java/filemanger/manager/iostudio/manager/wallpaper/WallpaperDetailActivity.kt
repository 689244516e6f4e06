/*
 * Shows one image from its uri extra, or from its path when no uri was passed. A button press
 * writes the loaded bitmap as the system wallpaper. The write runs on an IO thread while the
 * button is disabled. Success closes the screen and failure re-enables the button; both show a
 * toast.
 */
package filemanger.manager.iostudio.manager.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.storage.FileItem
import app.util.ThemeManager
import com.bumptech.glide.Glide
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Set as" screen of the image viewer: shows the image and sets it as the wallpaper.
 */
class WallpaperDetailActivity : AppCompatActivity(), View.OnClickListener {
    private var imageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView, so the inflated layout uses it.
        setTheme(ThemeManager.getCurrentStyle())
        setContentView(R.layout.activity_wallpaper_detail)
        imageView = findViewById<ImageView>(R.id.wallpaper_image)
        findViewById<View>(R.id.wallpaper_set).setOnClickListener(this)

        // Loaded at about the screen's size, which is what the wallpaper needs.
        val uri = getIntent().getParcelableExtra<Uri>("uri")
        Glide.with(this)
            .asBitmap()
            .load(uri ?: getIntent().getStringExtra("path"))
            .into(imageView!!)
    }

    override fun onClick(v: View) {
        if (v.getId() != R.id.wallpaper_set) {
            return
        }
        // Nothing is set until the image has loaded.
        val bitmap = (imageView!!.getDrawable() as? BitmapDrawable)?.getBitmap() ?: return
        // Disabled so that repeated taps cannot start a second write while one is running.
        v.setEnabled(false)
        GlobalScope.launch(Dispatchers.Main) {
            // setBitmap does disk and system work, so it runs on IO. The result comes back to the
            // main thread for the toast and the button.
            val done = withContext(Dispatchers.IO) { applyWallpaper(bitmap) }
            ToastUtils2.show(if (done) R.string.wallpaper_set_done else R.string.f1)
            if (done) {
                finish()
            } else {
                v.setEnabled(true)
            }
        }
    }

    private fun applyWallpaper(bitmap: Bitmap): Boolean {
        try {
            WallpaperManager.getInstance(applicationContext).setBitmap(bitmap)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, item: FileItem) {
            val intent = Intent(context, WallpaperDetailActivity::class.java)
            intent.putExtra("path", item.getPath())
            // Both extras are sent; onCreate loads the uri and uses the path only when the uri is
            // null.
            intent.putExtra("uri", item.uri)
            context.startActivity(intent)
        }
    }
}
