/*
 * Answers other apps' pick, get-content, open-document and ringtone-picker requests by letting the
 * user choose files from device storage. onCreate checks storage access, builds a MIME filter from
 * the incoming intent, and loads the volumes off the main thread. With exactly one volume it
 * starts FileExploreActivity for a result; otherwise it shows a ChoosePathDialog. onActivityResult
 * passes the choice back to the caller, or for ringtone requests first runs addRingtone.
 * Coroutines use the activity's MainScope, which onDestroy cancels.
 */
package filemanger.manager.iostudio.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.util.MediaStoreHelper
import app.util.StorageUtils
import analytics2.Analytics
import files.fileexplorer.filemanager.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog2.ChoosePathDialog

class PickActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Assigned only when more than one volume is found, so that onDestroy can dismiss it. It stays
     * null on the single-volume route.
     */
    private var _dialog: ChoosePathDialog? = null

    /**
     * On API 30 and above all-files access is required. Below API 23 permissions are granted at
     * install, so the check passes. In between, the runtime WRITE_EXTERNAL_STORAGE grant decides.
     */
    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick)
        // Without access, the original request is handed to MainActivity as "extra_intent" and
        // this activity closes. The return stops the picking flow from starting.
        if (!hasStoragePermission()) {
            startActivity(Intent(this, MainActivity::class.java).putExtra("extra_intent", intent))
            finish()
            return
        }
        val action = intent.action
        val mimeType = if (RingtoneManager.ACTION_RINGTONE_PICKER == action) "audio/*" else (intent.type ?: "*/*")
        val from = when (action) {
            Intent.ACTION_PICK -> "PICK"
            Intent.ACTION_GET_CONTENT -> "GET_CONTENT"
            Intent.ACTION_OPEN_DOCUMENT -> "OPEN_DOCUMENT"
            RingtoneManager.ACTION_RINGTONE_PICKER -> "RINGTONE_PICKER"
            else -> null
        }
        // Only the four recognised actions are reported; any other action sends no event.
        if (from != null) {
            Analytics.trackEvent("FromOtherAPP", from)
        }

        // A single volume opens the explorer directly; otherwise the user chooses one
        launch {
            val disks = withContext(Dispatchers.IO) {
                StorageUtils.getAllVolumes()
            }
            if (disks.size == 1) {
                val disk = disks[0]
                // The path is changed on the volume object itself, so both the "path" extra and
                // the "extra_disk" object carry the replacement.
                if (disk.path?.startsWith("/mnt/expand/") == true) {
                    disk.path = "/storage/emulated/0"
                }
                val intent = Intent(
                    this@PickActivity,
                    FileExploreActivity::class.java
                ).putExtra("path", disk.path)
                    .putExtra("code", 5)
                    .putExtra(
                        "choose_confirm_text",
                        getIntent().getStringExtra("choose_confirm_text")
                    )
                    .putExtra("extra_disk", disk)
                    .putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    )
                    .putExtra("mimeType", mimeType)
                // onActivityResult does not check request code 101 and handles every result the
                // same way.
                this@PickActivity.startActivityForResult(intent, 101)

            } else {
                _dialog = ChoosePathDialog(this@PickActivity)
                _dialog?.mimeType = mimeType
                _dialog?.confirmText = intent.getStringExtra("choose_confirm_text")
                _dialog?.allowMultiple =
                    intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                _dialog?.pickMode = 5
                _dialog?.show()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // A ringtone request needs a content URI, so for this case the activity finishes
            // later, in addRingtone, instead of here.
            if (intent.action == RingtoneManager.ACTION_RINGTONE_PICKER) {
                addRingtone(data)
                return
            }
            setResult(RESULT_OK, data)
            finish()
        } else {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        _dialog?.dismissDialog()
        cancel()
    }

    /**
     * Inserts the chosen file into MediaStore on the IO dispatcher, using the caller's ringtone
     * type (0 when absent). It then returns the URI as EXTRA_RINGTONE_PICKED_URI, together with
     * the explorer's own result extras.
     */
    private fun addRingtone(data: Intent) = launch {
        val intent = intent
        val type = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0)
        val path = data.getStringExtra("path") ?: return@launch
        val file = File(path)
        val deferred = async(Dispatchers.IO) {
            MediaStoreHelper.addAudioToMediaStore(
                file,
                type
            )
        }
        val uri = deferred.await()

        data.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri)
        setResult(RESULT_OK, data)
        finish()
    }
}
