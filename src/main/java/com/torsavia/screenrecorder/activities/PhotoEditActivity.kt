package com.torsavia.screenrecorder.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.photoedit.PhotoEditFiles
import app.storage.FileItem
import app.util.ThemeManager
import callback.CropHost
import com.torsavia.screenrecorder.edit.crop.CropController
import com.torsavia.screenrecorder.edit.crop.CropImageView
import com.torsavia.screenrecorder.edit.crop.CropListener
import com.torsavia.screenrecorder.edit.crop.CropSizeListener
import event.EditSaveEvent
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import image.ImageSource
import org.greenrobot.eventbus.EventBus
import ui.crop.CropFragment

/**
 * Photo editor opened from the image viewer. CropController loads the picture into the crop view,
 * crops it to a CropFragment's crop type, rotates it and saves the result as an edited copy
 * (PhotoEditFiles.createEditedPath); the copy is then posted as EditSaveEvent so the viewer shows it.
 */
class PhotoEditActivity : AppCompatActivity(), View.OnClickListener, CropHost, CropSizeListener, CropListener {
    private var controller: CropController? = null

    private var bar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(ThemeManager.getCurrentStyle())
        setContentView(R.layout.activity_photo_edit)
        bar = findViewById(R.id.photo_edit_bar)
        findViewById<View>(R.id.photo_edit_crop).setOnClickListener(this)
        findViewById<View>(R.id.photo_edit_rotate).setOnClickListener(this)
        findViewById<View>(R.id.photo_edit_save).setOnClickListener(this)
        // Temporary crops of earlier edits are cleared.
        PhotoEditFiles.scheduleCleanup()

        val uri = getIntent().getParcelableExtra<Uri>("uri")
        val source = ImageSource(uri, getIntent().getStringExtra("path"))
        controller = CropController(this, findViewById<CropImageView>(R.id.photo_edit_image), source, this)
    }

    override fun onClick(v: View) {
        val controller = controller ?: return
        if (v.getId() == R.id.photo_edit_crop) {
            // The crop types take the tool bar's place until the crop is confirmed or cancelled.
            supportFragmentManager.beginTransaction()
                .replace(R.id.photo_edit_tools, CropFragment.newInstance(), TAG_CROP)
                .commitNow()
            bar?.setVisibility(View.GONE)
            controller.applyDefaultCrop()
        } else if (v.getId() == R.id.photo_edit_rotate) {
            controller.rotate()
        } else if (v.getId() == R.id.photo_edit_save) {
            controller.rotateAndSave(controller.getCurrentImage()?.getBitmap(), false)
        }
    }

    override fun confirmFragment(tag: String) {
        controller?.crop(false)
        closeFragment(tag)
    }

    override fun cancelFragment(tag: String) {
        controller?.cancelCrop()
        closeFragment(tag)
    }

    private fun closeFragment(tag: String) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
        supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        bar?.setVisibility(View.VISIBLE)
    }

    override fun onSizeChanged(width: Int, height: Int) {
        controller?.applyAspectRatio(width, height)
    }

    // The crop view already shows the picture, and the controller keeps the temporary crop itself.
    override fun onImageReady() {
    }

    override fun onTempImageSaved(path: String) {
    }

    override fun onImageSaved(path: String) {
        EventBus.getDefault().post(EditSaveEvent(path))
    }

    override fun onError(t: Throwable) {
        t.printStackTrace()
        ToastUtils2.show(R.string.f1)
    }

    companion object {
        private const val TAG_CROP = "FragmentCropType"

        @JvmStatic
        fun start(context: Context, item: FileItem) {
            val intent = Intent(context, PhotoEditActivity::class.java)
            intent.putExtra("path", item.getPath())
            intent.putExtra("uri", item.uri)
            context.startActivity(intent)
        }
    }
}
