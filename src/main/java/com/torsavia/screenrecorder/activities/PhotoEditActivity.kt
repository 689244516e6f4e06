package com.torsavia.screenrecorder.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.photoedit.PhotoEditFiles
import app.storage.FileItem
import app.util.MediaStoreHelper
import app.util.ThemeManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import event.EditSaveEvent
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Photo editor opened from the image viewer: rotates the image in quarter turns and saves the
 * result as an edited copy (PhotoEditFiles.createEditedPath), then posts EditSaveEvent so the
 * viewer shows the copy.
 */
class PhotoEditActivity : AppCompatActivity(), View.OnClickListener {
    private var imageView: ImageView? = null

    private var bitmap: Bitmap? = null

    private var rotation = 0

    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(ThemeManager.getCurrentStyle())
        setContentView(R.layout.activity_photo_edit)
        imageView = findViewById<ImageView>(R.id.photo_edit_image)
        findViewById<View>(R.id.photo_edit_rotate).setOnClickListener(this)
        findViewById<View>(R.id.photo_edit_save).setOnClickListener(this)

        // Decoded with EXIF orientation applied, longest side at most 4096 px.
        val uri = getIntent().getParcelableExtra<Uri>("uri")
        Glide.with(this)
            .asBitmap()
            .load(uri ?: getIntent().getStringExtra("path"))
            .downsample(DownsampleStrategy.CENTER_INSIDE)
            .into(object : CustomTarget<Bitmap>(MAX_SIZE, MAX_SIZE) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    bitmap = resource
                    imageView?.setImageBitmap(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    bitmap = null
                    imageView?.setImageDrawable(placeholder)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ToastUtils2.show(R.string.ok)
                    finish()
                }
            })
    }

    override fun onClick(v: View) {
        if (v.getId() == R.id.photo_edit_rotate) {
            rotation = (rotation + 90) % 360
            val view = imageView ?: return
            view.setRotation(rotation.toFloat())
            // A quarter-turned view is shrunk so that the whole image stays inside its bounds.
            val scale = if (rotation % 180 == 0) 1f
            else min(view.width, view.height).toFloat() / max(max(view.width, view.height), 1)
            view.setScaleX(scale)
            view.setScaleY(scale)
        } else if (v.getId() == R.id.photo_edit_save) {
            save()
        }
    }

    private fun save() {
        val source = bitmap ?: return
        if (saving) {
            return
        }
        saving = true
        val degrees = rotation
        val originPath = getIntent().getStringExtra("path")
        GlobalScope.launch(Dispatchers.Main) {
            // The copy goes beside the original when that folder is writable, else to Pictures/XFolder.
            val outPath = withContext(Dispatchers.IO) {
                try {
                    val path = PhotoEditFiles.createEditedPath(originPath)
                    val result = TransformationUtils.rotateImage(source, degrees)
                    FileOutputStream(path).use { out ->
                        if (result.compress(Bitmap.CompressFormat.JPEG, 90, out)) path else null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            if (outPath != null) {
                MediaStoreHelper.sendScanBroadcast(applicationContext, outPath)
                EventBus.getDefault().post(EditSaveEvent(outPath))
            } else {
                ToastUtils2.show(R.string.save_failed)
            }
            finish()
        }
    }

    companion object {
        private const val MAX_SIZE = 4096

        @JvmStatic
        fun start(context: Context, item: FileItem) {
            val intent = Intent(context, PhotoEditActivity::class.java)
            intent.putExtra("path", item.getPath())
            intent.putExtra("uri", item.uri)
            context.startActivity(intent)
        }
    }
}
