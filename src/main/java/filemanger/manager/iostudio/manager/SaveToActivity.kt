/*
 * Receives content that another app wants saved and lets the user choose where it goes. onCreate
 * checks storage access and applies the current theme with a transparent window. parseIntent then
 * resolves the incoming intent into paths on the IO dispatcher. It switches back to the main
 * thread to either finish or show a ChoosePathDialog in mode 6 with those paths. The work runs in
 * the activity's MainScope, which onDestroy cancels.
 */
package filemanger.manager.iostudio.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.util.IntentLauncher
import app.util.IntentPathResolver
import app.util.ThemeManager
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.dialog2.ChoosePathDialog

class SaveToActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Uses the same version split as the pick flow: all-files access on API 30+, always true below
     * API 23, and the runtime WRITE_EXTERNAL_STORAGE grant in between.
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
        // Without access, the request is forwarded to MainActivity as "extra_intent" and the
        // activity skips theming and all further setup.
        if (!hasStoragePermission()) {
            startActivity(Intent(this, MainActivity::class.java).putExtra("extra_intent", intent))
            this.finish()
            return
        }
        setTheme(ThemeManager.getCurrentStyle())
        setContentView(R.layout.activity_pick)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        parseIntent(intent)
    }

    private fun parseIntent(intent: Intent) {
        // Path resolution runs off the main thread. Both finish() and the dialog are posted back
        // to Dispatchers.Main because they touch the UI.
        launch(Dispatchers.IO) {
            val resolver = IntentPathResolver(getIntent())
            val paths = resolver.resolvePaths(this@SaveToActivity)
            // When no paths resolve, no dialog is shown and the activity closes.
            if (paths == null) {
                launch(Dispatchers.Main) { finish() }
            } else {
                launch(Dispatchers.Main) {
                    val dialog = ChoosePathDialog(this@SaveToActivity)
                    dialog.pickMode = 6
                    dialog.selectedPaths = paths
                    // The in-app flag comes from the parameter, while the resolver reads
                    // getIntent(). The only caller passes the activity's own intent, so both read
                    // the same object.
                    dialog.inApp = IntentLauncher.hasInAppFlag(intent)
                    dialog.show()
                }
            }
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
        // Cancelling the scope stops a pending path resolution along with the main-thread steps it
        // would post.
        cancel()
    }
}
