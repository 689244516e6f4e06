/*
 * Shows a document by resolving a file from the launching intent and hosting DocViewFragment for
 * it. onCreate checks storage permission, resolves paths off the main thread, builds a FileItem,
 * sets the title and commits the fragment. When a "netPath" extra is present, it observes the view
 * model's load status, and on SAVED copies the file back to that cloud or LAN destination. Back
 * presses are offered to the handler list before default handling.
 */
package filemanger.manager.iostudio.manager.func.doc

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import listener.BackPressHandler
import backpress.BackPressOwner
import app.res.BaseActivity
import app.cloud.CloudStorage
import docview.DocViewViewModel
import docview.LoadStatus
import event.ReloadEvent
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.CloudFile
import app.model.FileItem
import app.model.LocalFile
import app.model.UriDocumentFile
import org.greenrobot.eventbus.EventBus
import lan.LanConnection
import lan.LanRegistry
import format2.ToastUtils2
import app.util.CommonUtils
import app.util.FileUtil
import app.util.IntentPathResolver
import app.util.IoUtils
import app.util.RatingHelper
import app.util.ThemeManager
import app.docview.DocViewFragment
import java.io.IOException

/**
 * 文档查看页面，加载DocViewFragment
 */
class DocViewActivity : BaseActivity(), BackPressOwner {

    private val viewModel: DocViewViewModel by viewModels()
    /**
     * Set to true only when a netPath extra is present.
     */
    var loading = false
    /**
     * Lazy, so createItems first runs on the first back press.
     */
    private val items by lazy { createItems() }

    override fun backPressHandlers(): List<BackPressHandler> = items

    /**
     * Handlers are asked in list order, and the first one returning true consumes the press.
     */
    override fun onBackPressed() {
        for (handler in backPressHandlers()) {
            if (handler.onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without storage permission, the original intent is forwarded to MainActivity as
        // "extra_intent", and the activity finishes before any theme or fragment setup.
        if (!CommonUtils.hasStoragePermission()) {
            // 当没有本地读取权限的时候
            startActivity(Intent(this, MainActivity::class.java).putExtra("extra_intent", intent))
            finish()
            return
        }
        RatingHelper.decreaseRateAttempts()
        setTheme(ThemeManager.getCurrentStyle())
        setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        launch {
            // Resolution runs on the IO dispatcher, and only the first resolved path is used
            // afterwards.
            val paths = withContext(Dispatchers.IO) {
                IntentPathResolver(intent)
                    .setPageType(IntentPathResolver.PageType.PAGE_TEXT_EDITOR)
                    .resolvePaths(this@DocViewActivity)
            }
            val file: FileItem? = if (!paths.isNullOrEmpty()) {
                val path = paths[0]
                when {
                    path.startsWith("/") -> LocalFile(path)
                    path.startsWith("content://") -> UriDocumentFile(Uri.parse(path))
                    else -> null
                }
            } else {
                // With no resolved paths, falls back to a "file" extra, read as Serializable first
                // and then as Parcelable.
                intent.getSerializableExtra("file") as? FileItem ?: intent.getParcelableExtra<Parcelable>("file") as FileItem?
            }
            if (file == null) {
                finish()
                return@launch
            }
            val netPath = intent.getStringExtra("netPath")
            netPath?.let {
                loading = true
                // The observer is bound to this activity's lifecycle, so status updates stop when
                // it is destroyed.
                viewModel.statusLiveData.observe(this@DocViewActivity) { status ->
                    onSaveResult(file, it, status)
                }
            }
            launch {
                // The name is read in a separate child coroutine, so the fragment commit below
                // does not wait for it.
                val name = withContext(Dispatchers.IO) {
                    file?.name
                }
                if (name != null) {
                    setActionBarTitle(name)
                }
            }

            val fragment = DocViewFragment()
            val args = Bundle()
            args.putSerializable("file", file)
            fragment.arguments = args
            supportFragmentManager.beginTransaction()
                .replace(R.id.my_text_view2, fragment)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_doc_view
    }

    /**
     * Only SAVED triggers the upload, and other statuses are ignored. With readOnly, the activity
     * finishes straight away while the upload continues in GlobalScope.
     */
    private fun onSaveResult(fileItem: FileItem?, netPath: String, status: LoadStatus) {
        // 保存完成后把文件写回网络路径
        if (status === LoadStatus.SAVED) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // fileItem is non-null here because onCreate finishes before observing when no
                    // file was found.
                    val success = copyDocumentTo(fileItem!!, netPath)
                    if (success) {
                        launch(Dispatchers.Main) {
                            ToastUtils2.show(R.string.save_success)
                            EventBus.getDefault().post(ReloadEvent())
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    launch(Dispatchers.Main) {
                        // The failure toast is shown after one second and uses the application
                        // instance, so it can appear after the activity has finished.
                        delay(1000)
                        Toast.makeText(MyApplication.instance, R.string.save_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            if (viewModel.readOnly) {
                finish()
            }
        }
    }

    private fun copyDocumentTo(from: FileItem, to: String): Boolean {
        if (to.startsWith("cloud://")) {
            val account = CloudFile.splitCloudPath(to)
            if (account != null) {
                val cloudFile = CloudStorage.create(account.first) ?: return false
                cloudFile?.createFile(account.second, from.name, from.openInputStream2(), FileUtil.getMimeType(from.absolutePath2), null, null)
                return true
            }
            return false
        }
        // Any other path is parsed as a LAN path. The method returns false when parsing fails or
        // the endpoint is not a LanConnection.
        val parts = LanConnection.parsePath(to) ?: return false
        val dest = LanRegistry.findEndpoint(parts.first)
        if (dest is LanConnection) {
            val output = dest.fileSystem.openOutputStream(parts.second)
            from.openInputStream2()?.use { input ->
                IoUtils.copy(input, output)
                IoUtils.closeQuietly(output)
                return true
            }
        }
        return false
    }

    /**
     * Returns an empty list, so every back press reaches super.onBackPressed.
     */
    private fun createItems(): ArrayList<BackPressHandler> {
        return arrayListOf()
    }
}
