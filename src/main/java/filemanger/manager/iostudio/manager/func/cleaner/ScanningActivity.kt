/*
 * Runs a storage scan behind a progress screen, then opens a result screen: either duplicate files
 * or all files with folder sizes. onCreate reads the "code" extra and calls loadFile with the
 * matching mode. loadFile walks every file on the IO dispatcher, shows each path in the title text
 * on the main thread, runs the chosen analysis, then starts the next activity and finishes this
 * one. Back or the toolbar home button opens a confirmation dialog, and confirming hands the exit
 * to the analytics checker.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.binding.DialogHeaderBinding
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.res.BaseActivity
import app.util.DlgUtils
import app.util.SystemUiUtils
import duplicate.DuplicateFileFinder
import duplicate.StorageAnalyst
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.DimenUtils
import ui.StatusBarUtils
import utils.ToolbarUtils
import analytics2.Analytics

class ScanningActivity : BaseActivity() {
    /**
     * Stays -1 when the extra is missing; onBackPressed uses the second mode's message for any
     * value other than 0.
     */
    private var scanType = -1

    override fun getLayoutId(): Int {
        return R.layout.a3
    }

    private lateinit var binding: DialogHeaderBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogHeaderBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        setupToolbar()
        setupToolbar2()
        scanType = intent.getIntExtra("code", -1)
        // Any value other than 0 or 1 sets no title and starts no scan, so the screen stays idle.
        when (scanType) {
            0 -> {
                setTitle(R.string.fx)
                binding.messageText.setText(R.string.ry)
                // true sends results to DuplicateActivity; mode 1 passes false and goes to
                // AllFileActivity.
                loadFile(true)
            }

            1 -> {
                setTitle(R.string.tm)
                binding.messageText.setText(R.string.rz)
                loadFile(false)
            }
        }
    }

    private fun setupToolbar2() {
        setHomeButtonEnabled(true)
        val upArrow =
            ContextCompat.getDrawable(this, R.drawable.hl)?.mutate() // its own copy, so the white stays off other screens' arrows
        // The tint is applied only when the drawable is found, but the indicator is still set when
        // it is null.
        if (upArrow != null) {
            DrawableCompat.setTint(upArrow, Color.WHITE)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        }
        StatusBarUtils.setup(this)
        SystemUiUtils.setSystemUiFlags(this)
        ToolbarUtils.fitStatusBar(binding.toolbar, DimenUtils.getStatusBarHeight(this))
    }

    private fun loadFile(isDuplicate: Boolean): Job {
        return launch {
            val fileMap: HashMap<String, Long>? =
                withContext(Dispatchers.IO) {
                    DuplicateFileFinder.getInstance().clear2()
                    // Shows each scanned path on the main thread
                    StorageAnalyst.instance.traverseAllFiles { path: String ->
                        launch(Dispatchers.Main) {
                            binding.titleText.setText(
                                path
                            )
                        }
                        null
                    }
                }

            if (isDuplicate) {
                withContext(Dispatchers.IO) {
                    DuplicateFileFinder.getInstance().findDuplicates()
                }
            } else {
                // A null map skips the folder-size step, but AllFileActivity still opens.
                if (fileMap != null) {
                    withContext(Dispatchers.IO) {
                        StorageAnalyst.instance.buildParentSizes(fileMap)
                    }
                }
            }
            val intent: Intent?
            if (isDuplicate) {
                intent = Intent(
                    this@ScanningActivity,
                    DuplicateActivity::class.java
                )
                // Both branches set the same flag, so either result screen knows it came from the
                // cleaner.
                intent.putExtra("isFromCleaner", true)
            } else {
                intent = Intent(this@ScanningActivity, AllFileActivity::class.java)
                intent.putExtra("isFromCleaner", true)
            }

            startActivity(intent)
            // Finishing removes the scanning screen from the back stack, so back from the results
            // does not return here.
            finish()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home shares the back confirmation dialog, and the call still falls through to super.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Joins the mode's message and a shared line on two lines, formatted with the app's
        // locale.
        val message = String.format(
            MyApplication.getInstance().getLocale(),
            "%s\n%s",
            getString(if (scanType == 0) R.string.ry else R.string.rz),
            getString(R.string.gs)
        )

        DlgUtils.instance.show(
            MultiOptionDialog(this)
                .setMessage(message).setPositiveNegativeButtons(
                    DlgUtils.instance.getStringRes(R.string.i8),
                    DlgUtils.instance.getStringRes(R.string.d1)
                )
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(subject: SizedDialog) {
                        exitWithCheck(this@ScanningActivity)
                        super.onPositiveClick(subject)
                    }
                })
        )
    }

    override fun onStart() {
        super.onStart()
        val checker = Analytics.instance.checker
        // Reattached on every start, so the checker has the current activity before any exit
        // check.
        checker?.attach(this)
    }

    private fun checkPermissionBeforeExit() {
        val checker = Analytics.instance.checker
        val base = this
        // With no checker nothing runs, and the activity stays open after confirmation. A false
        // result finishes the activity, and the second callback finishes it unconditionally.
        checker?.checkAndRun(
            base,
            { allowed -> onPermissionResult(base, allowed) },
            { finishActivity(base) })
    }

    companion object {
        private fun finishActivity(base: ScanningActivity) {
            base.finish()
        }

        private fun onPermissionResult(base: ScanningActivity, allowed: Boolean) {
            // A true result leaves the activity open here.
            if (!allowed) {
                base.finish()
            }
        }

        private fun exitWithCheck(base: ScanningActivity) {
            base.checkPermissionBeforeExit()
        }
    }
}
