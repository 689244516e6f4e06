/*
 * Shows a swipeable full-screen gallery of images and offers delete, share, edit, set-as, rotate
 * and properties actions on the page in view. onCreate checks storage access and wires the
 * ViewPager2 with ImagePagerAdapter and the toolbar buttons, then loadPaths fills the adapter's
 * items from paths resolved out of the launching intent or, failing that, from ImageCache. A full
 * page bind picks one of two renderers: GIFs go through Glide into a PhotoView, other images into
 * a SubsamplingScaleImageView via loadImage, both reading the per-path rotations map. Controls
 * auto-hide through a Handler after HIDE_DELAY and come back on taps or system UI changes. Saved
 * edits and finished deletes arrive as EventBus events that insert or remove pages in place.
 */
package filemanger.manager.iostudio.manager.func.video.image

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import analytics2.Analytics
import analytics2.NewUserFlow
import app.archive.ArchiveEntry
import app.filecache.CacheCleaner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torsavia.screenrecorder.activities.PhotoEditActivity
import format2.CommonUtils
import app.util.DimenUtils
import format2.SystemUiController
import format2.ToastUtils2
import app.db.FavoriteDb
import app.db.HideDb
import app.dialog.PermissionUI
import app.dialog.SizedDialog
import event.EditSaveEvent
import event.ExtraPermissionEvent
import event.RefreshEvent
import app.model.CloudFile
import app.model.NetworkFile
import app.model.LocalFile
import app.model.UriDocumentFile
import filemanger.manager.iostudio.manager.MainActivity
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity
import filemanger.manager.iostudio.manager.operations.TaskService
import filemanger.manager.iostudio.manager.service.DownloadService
import filemanger.manager.iostudio.manager.service.TransferSummary
import filemanger.manager.iostudio.manager.view.photoview.PhotoView
import filemanger.manager.iostudio.manager.wallpaper.WallpaperDetailActivity
import files.fileexplorer.filemanager.R
import install.InstallTimeProvider
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loader.AudioFetchModel
import app.storage.FileItem
import app.dialog2.MultiOptionDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.photoedit.PhotoEditFiles
import app.recyclebin.RecycleBin
import com.google.android.material.snackbar.Snackbar
import app.cache.ImageCache
import task.TaskQueue
import tap.OnViewTapListener
import com.bumptech.glide.load.resource.bitmap.Rotate
import app.util.AppSettings
import app.util.DlgUtils
import app.util.FileUtil
import app.util.FileUtils
import app.util.GlTextureLimit
import app.util.IntentLauncher
import app.util.IntentPathResolver
import app.util.IoUtils
import app.util.PrefStore
import app.util.RatingHelper
import app.util.ThemeManager
import app.adapter.ItemViewHolder

/**
 * Acts as its own click listener for the toolbar buttons, as the system UI visibility listener of
 * the pager, and as the PermissionUI result listener for extra permissions requested through
 * ExtraPermissionEvent.
 */
class ImageActivity : AppCompatActivity(), View.OnSystemUiVisibilityChangeListener, View.OnClickListener,
    PermissionUI.ResultListener {
    private var viewPager: ViewPager2? = null

    private var pageListener: PageChangeListener? = null

    private var adapter: ImagePagerAdapter? = null

    private var bottomBar: View? = null

    /**
     * Files from the last ExtraPermissionEvent, held until onPermissionGranted sends them to
     * TaskService and then reset to null.
     */
    private var pendingFiles: List<app.model.FileItem>? = null

    private var permissionUi: PermissionUI? = null

    /**
     * Whether bars and controls count as shown; toggleUi only reads it, while onResume,
     * onSystemUiVisibilityChange and hideControls write it.
     */
    private var uiVisible = false

    private var systemUi: SystemUiController? = null

    private var controlsView: View? = null

    private var titleView: TextView? = null

    private var counterView: TextView? = null

    /**
     * Paths resolved from the intent; null or empty means the items came from ImageCache, which
     * onDestroy then clears.
     */
    private var imagePaths: ArrayList<String>? = null

    /**
     * Set by onPause for vault images so the next onResume asks SafeFolderActivity to unlock
     * again; cleared when that returns RESULT_OK.
     */
    private var pendingSafeFolderCheck = false

    private var inSafeFolder = false

    /**
     * Rotation in degrees keyed by item path, created lazily; a path with no entry reads as -1
     * through rotationFor.
     */
    private var rotations: HashMap<String?, Int?>? = null

    /**
     * Item handed to TaskService for permanent deletion; it leaves the pager only when a DELETE
     * RefreshEvent arrives in onRefreshBus.
     */
    private var pendingDelete: FileItem? = null

    /**
     * Carries only the delayed hideControls runnables, which is why cancelHide can drop every
     * pending message.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without storage access the intent is passed on to MainActivity as extra_intent and the
        // activity closes before registering with EventBus; onResume and onDestroy repeat the
        // check and skip their work in that case.
        if (!hasStoragePermission()) {
            this.startActivity(
                Intent(this, MainActivity::class.java).putExtra(
                    "extra_intent", getIntent()
                )
            )
            finish()
            return
        }
        EventBus.getDefault().register(this)

        RatingHelper.decreaseRateAttempts()

        setTheme(ThemeManager.getCurrentStyle())
        setContentView(R.layout.a7)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().attributes.layoutInDisplayCutoutMode = 1
        }

        // The listener re-arms the auto-hide timer each time the controller reports the UI as
        // visible.
        val controller = SystemUiController(this)
        systemUi = controller
        controller.onUiTapped()
        controller.showUi()
        controller.setListener { visible: Boolean ->
            scheduleHideIf(
                visible
            )
        }

        viewPager = findViewById<ViewPager2?>(R.id.a6x)
        viewPager?.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL)
        adapter = ImagePagerAdapter()
        // items starts as an empty list so loadPaths can clear and fill it through !! without a
        // null check.
        adapter!!.items = ArrayList<FileItem>()
        viewPager?.setAdapter(adapter)
        pageListener = PageChangeListener()
        viewPager?.registerOnPageChangeCallback(pageListener!!)
        viewPager?.setOnSystemUiVisibilityChangeListener(this)
        controlsView = findViewById<View?>(R.id.a4x)
        bottomBar = findViewById<View?>(R.id.f2)
        titleView = findViewById<TextView?>(R.id.a4n)
        counterView = findViewById<TextView?>(R.id.od)
        // Older installs get all three flags set on every start, so the edit and set-as badges and
        // the hint popup stay hidden for them.
        val provider = InstallTimeProvider.getInstance()
        if (provider.isOldUser()) {
            PrefStore.putBoolean2("is_use_image_edit", true)
            PrefStore.putBoolean2("is_use_image_set_as", true)
            PrefStore.putBoolean2("is_need_show_image_btn_change", false)
        }

        findViewById<View>(R.id.a4m).setOnClickListener(this)
        findViewById<View>(R.id.a06).setOnClickListener(this)
        findViewById<View>(R.id.a01).setOnClickListener(this)
        findViewById<View>(R.id.ks).setOnClickListener(this)
        findViewById<View>(R.id.jd).setOnClickListener(this)

        findViewById<View>(R.id.wo).setOnClickListener(this)
        findViewById<View>(R.id.ym).setOnClickListener(this)
        // Badges ky and a03 stay visible until the edit or set-as action is used once; onClick
        // then sets the flag and hides the badge.
        if (!PrefStore.getBoolean2("is_use_image_edit", false)) {
            findViewById<View>(R.id.ky).setVisibility(View.VISIBLE)
        }

        if (!PrefStore.getBoolean2("is_use_image_set_as", false)) {
            findViewById<View>(R.id.a03).setVisibility(View.VISIBLE)
        }

        // Posted 500 ms later; showHintPopup places itself from the on-screen position of the wo
        // view, which only has a position once laid out.
        if (PrefStore.getBoolean2("is_need_show_image_btn_change", true)) {
            if (controlsView != null) {
                controlsView!!.postDelayed(Runnable { showHintPopup() }, 500)
            }
        }
        permissionUi = PermissionUI(this)
        permissionUi!!.listener = this

        loadPaths()
    }

    private fun loadPaths() {
        var index: Int = getIntent().getIntExtra("index", 0)
        if (index < 0) {
            index = 0
        }

        val pathResolver = IntentPathResolver(getIntent())
            .setPageType(IntentPathResolver.PageType.PAGE_IMAGE)

        // Paths from the intent take priority; ImageCache is used only when none resolve.
        imagePaths = pathResolver.resolvePaths(this)
        if (imagePaths != null && !imagePaths!!.isEmpty()) {
            val list = ArrayList<FileItem>()
            for (imagePath in imagePaths!!) {
                if (imagePath.startsWith("/")) {
                    list.add(FileItem(LocalFile(imagePath)))
                } else if (imagePath.startsWith("content://")) {
                    list.add(FileItem(imagePath.toUri()))
                    //不需要分享删除
                    findViewById<View>(R.id.a06).setVisibility(View.GONE)
                    findViewById<View>(R.id.jd).setVisibility(View.GONE)
                } else {
                    list.add(FileItem(UriDocumentFile(imagePath.toUri())))
                }
            }
            adapter!!.items!!.clear()
            adapter!!.items!!.addAll(list)
            adapter!!.notifyDataSetChanged()
            // The title comes from the first item even when index points elsewhere; onPageSelected
            // sets it again when pages change.
            setTitle(list.get(0).getName())
        } else {
            // Fallback to the list placed in ImageCache, opened at index; with neither source the
            // activity finishes.
            val array = ImageCache.getItems()
            if (array != null && !array.isEmpty()) {
                adapter!!.items!!.clear()
                adapter!!.items!!.addAll(array)
                adapter!!.notifyDataSetChanged()

                val tmp = array[index]
                if (tmp != null) {
                    setTitle(tmp.getName())
                    val path = tmp.getPath()
                    // inSafeFolder is decided from the item at index alone and then governs the
                    // vault unlock in onResume and the hidden share, edit and set-as buttons
                    // below.
                    inSafeFolder = path!!.startsWith(FileUtil.safeFolderDir)
                }
            } else {
                finish()
            }
        }

        val imageAdapter = this.adapter
        // The (n/total) counter shows only for two or more items; e.g. 3 items opened at index 1
        // give (2/3).
        val federatedItemsSize = if (imageAdapter != null && imageAdapter.items != null) imageAdapter.items!!.size else 0
        val hidePaging = federatedItemsSize <= 1
        if (!hidePaging) {
            counterView?.setVisibility(View.VISIBLE)
        }
        // false jumps straight to the page without animating through the ones before it.
        viewPager!!.setCurrentItem(index, false)
        val counter = counterView
        if (counter != null) {
            counter.setText(
                String.format(
                    MyApplication.helper.getInstance().getLocale(),
                    "(%d/%d)",
                    index + 1,
                    adapter!!.items!!.size
                )
            )
        }

        // 保险箱图片的情况下，隐藏 分享、编辑、设为 按钮
        if (isInSafeFolder()) {
            findViewById<View>(R.id.a06).setVisibility(View.GONE)
            findViewById<View>(R.id.ks).setVisibility(View.GONE)
            findViewById<View>(R.id.a01).setVisibility(View.GONE)
        }

        // A single image opened from the photo editor gets the saved-location prompt straight
        // away.
        if (getIntent().getBooleanExtra("isFromPhotoEdit", false) && hidePaging) {
            val path = adapter!!.items!!.get(0).getPath()

            this.showSavedPrompt(path)
        }
    }

    /**
     * Sends pendingFiles to TaskService with the same action and code 3 that DeleteDialogCallback
     * uses for permanent deletion, then forgets them.
     */
    override fun onPermissionGranted(uri: Uri) {
        val activityIntent = Intent(this, TaskService::class.java)
        activityIntent.setAction("com.filemamager.action_start")
        val paths = ArrayList<String>()
        for (tmp in pendingFiles!!) {
            paths.add(tmp.getAbsolutePath2())
        }
        // More than 500 paths go through the shared TaskQueue instead of the intent extra; e.g.
        // 501 paths clear the queue and are stored there, while 500 travel in the list extra.
        if (paths.size > 500) {
            TaskQueue.clear()
            TaskQueue.putPaths(paths)
        } else {
            activityIntent.putStringArrayListExtra("list", paths)
        }
        activityIntent.putExtra("code", 3)
        startService(activityIntent)

        this.pendingFiles = null
    }

    override fun onPermissionFailed() {
        ToastUtils2.show(R.string.fa)
    }

    /**
     * Request 1001 is the SafeFolderActivity unlock: RESULT_OK clears the pending check and any
     * other result closes the viewer. Other results that carry data go to PermissionUI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                pendingSafeFolderCheck = false
            } else {
                this.finish()
            }
        } else {
            if (data != null) {
                permissionUi!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Posts hideControls after HIDE_DELAY (3000 ms); repeated calls stack runnables, and the first
     * one to run clears the rest through removeCallbacksAndMessages.
     */
    private fun scheduleHide() {
        val activity = this
        handler.postDelayed(Runnable { hideControls(activity) }, ImageActivity.Companion.HIDE_DELAY)
    }

    private fun cancelHide() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Chooses the direction from uiVisible without writing it; onSystemUiVisibilityChange updates
     * the field when the system flags change.
     */
    private fun toggleUi() {
        if (uiVisible) {
            systemUi!!.hideUi()
            controlsView!!.setVisibility(View.GONE)
            fadeOut(bottomBar)
        } else {
            systemUi!!.showUi()
            controlsView!!.setVisibility(View.VISIBLE)
            fadeIn(bottomBar)
        }
    }

    private fun fadeIn(view: View?) {
        animateAlpha(view, true)
    }

    private fun fadeOut(view: View?) {
        animateAlpha(view, false)
    }

    /**
     * Fades alpha 0 to 1 when showing and 1 to 0 when hiding, over 300 ms; the view's visibility
     * is never changed here.
     */
    private fun animateAlpha(view: View?, visible: Boolean) {
        val from = if (visible) 0f else 1f
        val to = 1f - from
        val alpha = ObjectAnimator.ofFloat(view, "alpha", from, to)
        val set = AnimatorSet()
        set.setDuration(300)
        set.play(alpha)
        set.start()
    }

    /**
     * Clicks are ignored when the pager index is beyond the list; every action works on the item
     * of the current page.
     */
    override fun onClick(v: View) {
        if (adapter!!.items == null || adapter!!.items!!.size <= viewPager!!.currentItem) {
            return
        }
        val current = adapter!!.items!!.get(viewPager!!.currentItem)
        if (v.getId() == R.id.a4m) {
            finish()
        } else if (v.getId() == R.id.jd) {
            Analytics.trackEvent("ImageViewer", "Delete")
            confirmDelete(current)
        } else if (v.getId() == R.id.ks) {
            Analytics.trackEvent("ImageViewer", "Edit")
            val file = current.file
            // Archive entries can't be edited and only get a toast.
            if (file is ArchiveEntry) {
                ToastUtils2.show(R.string.pm)
                return
            }
            if (!PrefStore.getBoolean2("is_use_image_edit", false)) {
                PrefStore.putBoolean2("is_use_image_edit", true)
                findViewById<View>(R.id.ky).setVisibility(View.GONE)
            }
            PhotoEditActivity.start(this, current)
        } else if (v.getId() == R.id.a06) {
            Analytics.trackEvent("ImageViewer", "Share")
            val file = current.file
            if (file is ArchiveEntry) {
                ToastUtils2.show(R.string.pm)
                return
            }
            // Cloud and network files go to DownloadService with the SHARE operation; local and
            // URI files are shared through IntentLauncher.
            if (file is CloudFile) {
                shareCloud(file)
            } else if (file is NetworkFile) {
                shareNetwork(file)
            } else {
                IntentLauncher.shareItem(file, this)
            }
        } else if (v.getId() == R.id.wo) {
            showProperties(current)
        } else if (v.getId() == R.id.a01) {
            Analytics.trackEvent("ImageViewer", "Set as")
            if (!PrefStore.getBoolean2("is_use_image_set_as", false)) {
                PrefStore.putBoolean2("is_use_image_set_as", true)
                findViewById<View>(R.id.a03).setVisibility(View.GONE)
            }
            WallpaperDetailActivity.start(this, current)
        } else if (v.getId() == R.id.ym) {
            rotateCurrent()
        }
    }

    /**
     * Rebinds only the current page with payload 1, which onBindViewHolder treats as a rotate
     * request instead of a full reload.
     */
    private fun rotateCurrent() {
        Analytics.trackEvent("ImageViewer", "Rotate")
        adapter!!.notifyItemChanged(viewPager!!.currentItem, 1)
    }

    /**
     * The relative path is a short md5 of file id and parent id plus the name, so a given cloud
     * file always maps to the same folder; a null entry does nothing.
     */
    private fun shareCloud(cloud: CloudFile) {
        val file = cloud.getEntry()
        if (file != null) {
            val relativePath = IoUtils.md5ShortHash(file.getFileId() + "-" + file.getParentId()) + "/" + file.getName()
            val activityIntent = Intent(this, DownloadService::class.java)
            activityIntent.setAction("com.filemamager.action_download_start")
            activityIntent.putExtra("account", file.getAccount())
            activityIntent.putExtra("code", DownloadService.OperationType.SHARE.ordinal)
            val fileList = ArrayList<TransferSummary.TransferItem>()
            fileList.add(TransferSummary.TransferItem(file.getFileId(), file.getSize(), relativePath))
            activityIntent.putParcelableArrayListExtra("fileList", fileList)
            startService(activityIntent)
        }
    }

    private fun shareNetwork(network: NetworkFile) {
        // The folder key uses path and lastModified, so a changed remote file gets a new folder;
        // unlike shareCloud no account extra is sent.
        val relativePath = IoUtils.md5ShortHash(network.getAbsolutePath2() + "-" + network.lastModified()) + "/" + network.getName()
        val fileList = ArrayList<TransferSummary.TransferItem>()
        fileList.add(TransferSummary.TransferItem(network.getAbsolutePath2(), network.length(), relativePath))
        val activityIntent = Intent(this, DownloadService::class.java)
        activityIntent.setAction("com.filemamager.action_download_start")
        activityIntent.putExtra("code", DownloadService.OperationType.SHARE.ordinal)
        activityIntent.putParcelableArrayListExtra("fileList", fileList)
        startService(activityIntent)
    }

    /**
     * Shows a hint below the wo button and dismisses it after 2500 ms; any dismissal sets
     * is_need_show_image_btn_change to false so onCreate stops scheduling it.
     */
    private fun showHintPopup() {
        val popView = LayoutInflater.from(this).inflate(R.layout.ep, null, false)
        val popupWindow = PopupWindow(popView, -2, -2)
        popupWindow.setContentView(popView)
        popupWindow.setFocusable(true)

        if (!CommonUtils.isX86Device()) {
            val elevation = DimenUtils.dpToPx(this, 8f)
            popupWindow.setElevation(elevation.toFloat())
        }

        val hintTextView = popView.findViewById<TextView>(R.id.w1)
        hintTextView.setText(R.string.j2)

        val moreView = findViewById<View>(R.id.wo)
        val location = IntArray(2)
        moreView.getLocationOnScreen(location)
        val top = location[1]
        val padding = DimenUtils.dpToPx(this, 16f)
        val gravity = Gravity.TOP or Gravity.END //右上
        val x = padding //弹窗显示位置偏移
        // With TOP or END gravity, x is an inset from the right edge and y sits just below the wo
        // view, at its top plus its height plus padding/16; e.g. top 100, height 48 and padding 48
        // px give 100 + 48 + 3 = 151.
        val y = top + moreView.height + (padding / 16) //弹窗显示位置偏移

        popupWindow.setClippingEnabled(false)
        popupWindow.setOnDismissListener { PrefStore.putBoolean2("is_need_show_image_btn_change", false) }
        // The popup runs from a delayed post, so the activity may already be finishing or
        // destroyed by then.
        if (!this.isFinishing() && !this.isDestroyed()) {
            popupWindow.showAtLocation(moreView, gravity, x, y)
            popView.postDelayed(Runnable { popupWindow.dismiss() }, 2500)
        }
    }

    /**
     * Mirrors the title into titleView as well; onCreate finds that view before loadPaths calls
     * this.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        titleView!!.setText(title)
    }

    /**
     * Android 11 and later need all-files access; below Android 6 permissions come with the
     * install, and in between WRITE_EXTERNAL_STORAGE must be granted.
     */
    private fun hasStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        }
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * 副本编辑之后，在当前图片的后面插入副本图片，预览的时候便可立刻查看
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditImageSave(bus: EditSaveEvent) {
        // Registers the saved copy as a pending path with the image category before it is shown.
        val scanner = CacheCleaner.getImageCategory()
        scanner.addPendingPath(bus.path)

        val items = adapter!!.items
        if (items != null) {
            // The copy goes right after the current page and the pager jumps to it; e.g. while on
            // index 1 it is inserted and shown at index 2.
            val position = viewPager!!.currentItem + 1
            items.add(position, FileItem(LocalFile(bus.path)))
            adapter!!.notifyItemInserted(position)
            viewPager!!.setCurrentItem(position, false)
        }
        showSavedPrompt(bus.path!!)
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPageView("ImageViewPage")
        if (!hasStoragePermission()) {
            return
        }
        // Vault images need unlocking again each time the activity comes back after onPause; the
        // answer arrives as request 1001 in onActivityResult.
        if (isInSafeFolder() && pendingSafeFolderCheck) {
            val safeIntent = Intent(this, SafeFolderActivity::class.java)
            startActivityForResult(safeIntent.putExtra("mode", 3),
                1001)
        } else {
            // toolbar区域默认显示为半透明
            DimenUtils.setStatusBarColor(this, -0x34000000)
            DimenUtils.setNavigationBarColor(this, -0x34000000)

            // Each normal resume shows the bars and starts the 3 s auto-hide.
            uiVisible = true
            systemUi!!.showUi()
            scheduleHide()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isInSafeFolder()) {
            pendingSafeFolderCheck = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches onCreate, which returned before registering with EventBus when permission was
        // missing.
        if (!hasStoragePermission()) {
            return
        }
        EventBus.getDefault().unregister(this)

        // ImageCache is cleared only when the items came from it, that is when no intent paths
        // resolved.
        if (imagePaths != null) {
            if (imagePaths!!.size == 0) {
                ImageCache.clear()
            }
        } else {
            ImageCache.clear()
        }
        cancelHide()
        if (viewPager == null) {
            return
        }
        viewPager!!.setOnSystemUiVisibilityChangeListener(null)
        viewPager!!.unregisterOnPageChangeCallback(pageListener!!)
    }

    /**
     * Flags without FULLSCREEN mean the bars are back, so controls reappear and the hide timer
     * restarts; with FULLSCREEN set any pending hide is dropped.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            scheduleHide()
            controlsView!!.setVisibility(View.VISIBLE)
            fadeIn(bottomBar)
            uiVisible = true
        } else {
            cancelHide()
            uiVisible = false
        }
    }

    /**
     * Reads only the first result: a grant reloads the images, a denial with no rationale to show
     * opens the app settings page, and any other denial closes the viewer.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPaths()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppSettings.openAppSettings(this.packageName, this)
            } else {
                finish()
            }
        }
    }

    /**
     * Stores the files that need extra permission and shows PermissionUI's explanation for the
     * first one; null or empty lists are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExtraPermission(bus: ExtraPermissionEvent) {
        if (bus.files == null || bus.files!!.isEmpty()) {
            return
        }
        this.pendingFiles = bus.files
        if (permissionUi != null) {
            permissionUi!!.showExplanation(pendingFiles!!.get(0).getAbsolutePath2())
        }
    }

    /**
     * Only a DELETE event while pendingDelete is set removes that page; notify is false so no new
     * DELETE event is posted back into this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshBus(bus: RefreshEvent) {
        if (bus.action == RefreshEvent.EventAction.DELETE) {
            val item = pendingDelete
            if (item != null) {
                removeItem(item, false)
                pendingDelete = null
            }
        }
    }

    /**
     * 3秒后隐藏系统状态栏(若visible为false,则不调用)
     */
    private fun scheduleHideIf(visible: Boolean) {
        if (visible) {
            scheduleHide()
        }
    }

    /**
     * 获取图片旋转角度，没有记录时返回 -1
     * @param originPath 原文件绝对路径
     */
    private fun rotationFor(originPath: String?): Int {
        if (rotations != null) {
            val rotation = rotations!!.get(originPath)
            if (rotation != null) {
                return rotation
            }
        }
        return -1
    }

    /**
     * Items backed by a Uri show URI properties; all others show the file's own properties.
     */
    private fun showProperties(item: FileItem) {
        Analytics.trackEvent("ImageViewer", "Properties")
        NewUserFlow.trackNewUserFlow("Operate/Properties")

        val uri = item.uri
        if (uri != null) {
            DlgUtils.showUriProperties(this, uri)
        } else {
            DlgUtils.showSingleProperty(this, item.file, null, false)
        }
    }

    /**
     * Inflates the ViewStub holding the PhotoView on first use; with a null item it only hides a
     * PhotoView that already exists.
     */
    private fun bindImageView(item: FileItem?, parent: View, loading: View, listener: ImagePagerAdapter) {
        if (item != null) {
            val stub = parent.findViewById<ViewStub?>(R.id.a2_)
            stub?.inflate()
        }
        val imageView = parent.findViewById<PhotoView?>(R.id.vi)
        if (imageView == null) {
            return
        }
        if (item == null) {
            imageView.setVisibility(View.GONE)
            return
        }

        imageView.setVisibility(View.VISIBLE)

        // Content and http(s) paths load as a Uri, otherwise the item's uri; vault paths are
        // replaced by AudioFetchModel, and with no uri the raw path is used.
        var source: Any?
        val path = item.getPath()
        if (path != null && (path.startsWith("content://") || path.startsWith("http://") || path.startsWith(
                "https://"))
        ) {
            source = path.toUri()
        } else {
            source = item.uri
        }

        if (path != null && path.startsWith(FileUtil.safeFolderDir)) {
            source = AudioFetchModel(path)
        } else if (source == null) {
            source = path
        }
        imageView.setMaximumScale(6f)

        // The cache signature adds rotation to lastModified, so each angle gets its own entry, and
        // Rotate gets 0 when no angle is stored; e.g. lastModified 1000 with rotation 90 gives key
        // 1090.
        Glide.with(imageView.getContext())
            .load(source)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .signature(ObjectKey(item.getLastModified() + rotationFor(path)))
            .transform(Rotate(max(rotationFor(path), 0)))
            .into(PhotoViewTarget(imageView, loading))

        // A tap on the page or on the photo toggles the UI through the adapter.
        parent.setOnClickListener(listener)
        imageView.setOnViewTapListener(listener)
    }

    /**
     * Removes by equality and finishes when nothing is left, otherwise notifies the old position
     * and refreshes the counter; with notify true a DELETE RefreshEvent goes out for other
     * screens.
     */
    private fun removeItem(item: FileItem, notify: Boolean = true) {
        val items: MutableList<FileItem> = adapter!!.items!!
        val pos = items.indexOf(item)
        adapter!!.items!!.remove(item)
        if (adapter!!.items!!.size == 0) {
            this.finish()
        } else if (pos != -1) {
            adapter!!.notifyItemRemoved(pos)
        }
        // With one item left the counter hides; e.g. removing index 2 of 4 shows (3/3).
        val count = adapter!!.items!!.size
        if (count == 1) {
            if (counterView != null) {
                counterView!!.setVisibility(View.GONE)
            }
        } else {
            if (counterView != null) {
                counterView!!.setText(
                    String.format(
                        MyApplication.helper.getInstance().getLocale(),
                        "(%d/%d)",
                        pos + 1,
                        count
                    )
                )
            }
        }
        if (notify) {
            val list = ArrayList<app.model.FileItem>()
            list.add(item.file)
            val event = RefreshEvent()
            event.action = RefreshEvent.EventAction.DELETE
            event.actionFiles = list
            EventBus.getDefault().post(event)
        }
    }

    /// 兼容大图显示的问题
    private fun loadItem(item: FileItem, view: SubsamplingScaleImageView, loading: View, policy: ScaleLoadPolicy?) {
        // Only unpacks the item; all loading is done by the companion loadImage.
        loadImage(item.getPath(), item.uri, item.getLastModified(), view, loading, policy)
    }

    /**
     * RecyclerView binds through the payload overload, whose default would call the plain one;
     * since it is overridden, the empty two-argument version is never used.
     */
    inner class ImagePagerAdapter : RecyclerView.Adapter<ItemViewHolder>(), View.OnClickListener, OnViewTapListener {
        var items: MutableList<FileItem>? = null

        /**
         * One ScaleLoadPolicy is shared by every page for Glide downsampling.
         */
        private var policy: ScaleLoadPolicy? = null

        init {
            this.policy = ScaleLoadPolicy()
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {}

        override fun getItemCount(): Int {
            return if (items == null) 0 else items!!.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
            val item = items!!.get(position)
            val path = item.getPath()

            val itemView = holder.getRootView()
            val imageView = itemView.findViewById<SubsamplingScaleImageView>(files.fileexplorer.filemanager.R.id.image)
            // GIFs render in the PhotoView through Glide; every other format uses the
            // SubsamplingScaleImageView.
            val isGif = "gif".equals(com.blankj.utilcode.util.FileUtils.getFileExtension(path), ignoreCase = true)

            val loadingView: View = holder.getView(R.id.a5w)

            var needsLoading = true
            // A rotate payload changes orientation without reloading; for non-GIFs the angle on
            // screen is stored first and then 90 is added, e.g. applied 0 becomes 90, while a GIF
            // is rebound so Glide applies the new angle.
            if (!payloads.isEmpty()) {
                val flag = payloads.get(0)
                // payload 为 1 表示旋转当前图片
                if (1 == flag as Int) {
                    needsLoading = false
                    if (!isGif) {
                        putRotation(path!!, imageView.getAppliedOrientation())
                    }
                    rotateItem(item)
                    if (isGif) {
                        bindImageView(item, itemView, loadingView, this)
                    } else {
                        imageView.setOrientation(rotationFor(path))
                    }
                }
            }
            // A full bind shows the loading view, applies any stored rotation, hides the unused
            // renderer and starts the load.
            if (needsLoading) {
                loadingView.setVisibility(View.VISIBLE)
                imageView.setOrientation(rotationFor(path))
                if (isGif) {
                    imageView.setVisibility(View.GONE)
                    bindImageView(item, itemView, loadingView, this)
                } else {
                    // Passing null hides a PhotoView that an earlier GIF bind may have left in
                    // this reused holder.
                    bindImageView(null, itemView, loadingView, this)
                    imageView.setVisibility(View.VISIBLE)
                    imageView.setMaxScale(6f)
                    loadItem(item, imageView, loadingView, this.policy)
                }
            }

            imageView.setOnClickListener(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.dl, parent, false)
            return ItemViewHolder(inflate)
        }

        override fun onClick(view: View) {
            toggleUi()
        }

        override fun onViewTap(view: View, x: Float, y: Float) {
            toggleUi()
        }
    }

    /**
     * Takes Glide's decoded Bitmap and sets it on the SubsamplingScaleImageView as a cached
     * bitmap, with tiling off when asked, which setLoding does for GIFs; clearing the request
     * recycles the view.
     */
    private class SubsamplingTarget(private val imageView: SubsamplingScaleImageView,
                                    private val loadView: View,
                                    private val disableTiling: Boolean) :
        CustomViewTarget<SubsamplingScaleImageView, Bitmap>(imageView) {
        override fun onLoadFailed(errorDrawable: Drawable?) {
        }

        override fun onResourceCleared(placeholder: Drawable?) {
            imageView.recycle()
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            loadView.setVisibility(View.GONE)
            val imageSource = ImageSource.cachedBitmap(resource)
            if (disableTiling) {
                imageSource.tilingDisabled()
            }
            imageView.setImage(imageSource)
            RatingHelper.increaseRateAttempts()
            EventBus.getDefault().post(RefreshEvent(RefreshEvent.EventAction.OPEN))
        }
    }

    /**
     * Only a non-null drawable hides the loading view, records a successful open and replaces the
     * image.
     */
    private class PhotoViewTarget(private val photoView: PhotoView, private val loadView: View) :
        ImageViewTarget<Drawable>(photoView) {
        override fun setResource(resource: Drawable?) {
            if (resource != null) {
                loadView.setVisibility(View.GONE)
                RatingHelper.increaseRateAttempts()
                NewUserFlow.trackNewUserFlow("Operate/Open/success")
                EventBus.getDefault().post(RefreshEvent(RefreshEvent.EventAction.OPEN))

                photoView.setImageDrawable(resource)
            }
        }
    }

    /**
     * 旋转角度累加 90 度
     */
    private fun rotateItem(item: FileItem) {
        // Steps 90, 180, 270 and then wraps to 0; a path with no entry starts at 90.
        if (rotations == null) {
            rotations = HashMap<String?, Int?>()
            rotations!!.put(item.getPath(), 90)
        } else {
            val tmp = rotations!!.get(item.getPath())
            if (tmp == null) {
                rotations!!.put(item.getPath(), 90)
            } else {
                var next = tmp + 90
                if (next >= 360) {
                    next -= 360
                }
                rotations!!.put(item.getPath(), next)
            }
        }
    }

    /**
     * 设置图片旋转角度
     */
    private fun putRotation(filePath: String, rotation: Int) {
        if (rotations == null) {
            rotations = HashMap<String?, Int?>()
        }
        rotations!!.put(filePath, rotation)
    }

    /**
     * 删除确认弹窗
     */
    private fun confirmDelete(item: FileItem) {
        if (item.file is ArchiveEntry) {
            ToastUtils2.show(R.string.pm)
            return
        }

        val items = ArrayList<app.model.FileItem>()
        items.add(item.file)

        val containerView = LayoutInflater.from(this).inflate(R.layout.bf, null, false)
        // The message is picked in order network, cloud, recyclable, then permanent deletion.
        val isCloud = items.get(0) is CloudFile
        val isNetwork = items.get(0) is NetworkFile
        val isRecyclable = RecycleBin.getInstance().isRecyclable(FileUtils.toFiles(items))
        val box = containerView.findViewById<CheckBox>(files.fileexplorer.filemanager.R.id.checkbox)
        // The checkbox appears only for recyclable items; checked means skip the recycle bin, as
        // DeleteDialogCallback shows.
        box.setVisibility(if (isRecyclable) View.VISIBLE else View.GONE)

        val sizeView = containerView.findViewById<TextView>(R.id.je)

        val message = if (isNetwork) R.string.fd else (if (isCloud) R.string.fb else (if (isRecyclable) R.string.lw else R.string.fc))
        val dialog = MultiOptionDialog(this).setTitleRes(R.string.f9)
            .setMessage(this.getString(message))
            .setPositiveNegativeButtons(this.getString(R.string.f9), this.getString(R.string.d1))
            .setListener(DeleteDialogCallback(box, isRecyclable, this, item, items))

        // True for items already inside the recycle bin directory; those and recyclable items get
        // no gz hint.
        val hasSafeFolderRestore = item.getPath() != null
                && item.getPath()!!.startsWith(FileUtil.getRecycleBinDir().getAbsolutePath())
        val showSafeFolderPrompt = !isRecyclable && !hasSafeFolderRestore
        if (showSafeFolderPrompt) {
            dialog.setHint(this.getString(R.string.gz))
        }
        if (isCloud || isNetwork || item.getPath()!!.startsWith(FileUtil.safeFolderDir)) {
            dialog.setHint(this.getString(R.string.hp))
        }
        // The custom view with the checkbox and size line is attached only when the checkbox shows
        // or the item is in the vault.
        if (box.getVisibility() != View.VISIBLE && !item.getPath()!!.startsWith(FileUtil.safeFolderDir)) {
            // do nothing
        } else {
            dialog.setCustomView(containerView)
        }

        DlgUtils.showSafely(dialog)

        // The size is read off the main thread by loadSizeLater and posted back into sizeView.
        if (item.file is LocalFile) {
            sizeView.setVisibility(View.VISIBLE)
            val activity = this
            MyApplication.helper.getInstance().runOnBackground(Runnable { loadSizeLater(item, sizeView, activity) })
        }

        if (box.getVisibility() == View.VISIBLE) {
            box.setOnCheckedChangeListener { checkBox: CompoundButton, check: Boolean ->
                this.updateCheckText(
                    dialog, checkBox, check
                )
            }
            // The start state follows the recycle-bin preference and is set after the listener, so
            // a checked start also switches the message to the permanent text.
            box.setChecked(!AppSettings.isPriorityRecycleBin())
        }
    }

    inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            var items: MutableList<FileItem> = adapter!!.items!!
            // An empty list finishes the viewer; otherwise counter and title follow the chosen
            // page, taking the file name from the Uri when the item has one.
            if (items.isEmpty()) {
                this@ImageActivity.finish()
                return
            }
            if (position < 0) {
                return
            }

            if (counterView != null) {
                counterView!!.setText(String.format(
                    MyApplication.helper.getInstance().getLocale(),
                    "(%d/%d)",
                    position + 1,
                    adapter!!.items!!.size))
            }

            items = adapter!!.items!!
            val item = items.get(position)

            val uri = item.uri
            this@ImageActivity.setTitle(if (uri != null) com.blankj.utilcode.util.FileUtils.getFileName(uri.path) else item.getName())
        }
    }

    /// 兼容大图显示的问题 开始
    class ScaleLoadPolicy : DownsampleStrategy() {
        /**
         * Images whose shorter side exceeds c() round the sample size for memory, others for
         * quality; e.g. with c() = 4096 a 5000x6000 image uses MEMORY.
         */
        override fun getSampleSizeRounding(imageWidth: Int, imageHeight: Int, width: Int, height: Int): SampleSizeRounding {
            FirebaseCrashlytics.getInstance().log("Target resolution: " + imageWidth + "*" + imageHeight)
            if (min(imageHeight, imageWidth) > c()) {
                return SampleSizeRounding.MEMORY
            }
            return SampleSizeRounding.QUALITY
        }

        /**
         * Scales to fill the view, then caps the longer side at c(); e.g. with c() = 4096, an
         * 8000x2000 image in a 1080x1920 view gets max(0.135, 0.96) = 0.96, but 8000 * 0.96 = 7680
         * reaches the limit, so 4096 / 8000 = 0.512 is returned.
         */
        override fun getScaleFactor(imageWidth: Int, imageHeight: Int, viewWidth: Int, viewHeight: Int): Float {
            val initialScale = max(viewWidth.toFloat() / imageWidth, viewHeight.toFloat() / imageHeight)

            val limitScale = maxOf(imageHeight, imageWidth).toFloat()
            val size = limitScale * initialScale
            if (size >= c().toFloat()) {
                return 1.0f * c() / limitScale
            }

            return initialScale
        }

        /**
         * The limit is the device's largest GL texture size, capped at 8192.
         */
        private fun c(): Int {
            return minOf(GlTextureLimit.getMaxTextureSize(), 8192)
        }
    }

    /**
     * 删除弹窗的确认回调
     */
    private class DeleteDialogCallback(private val box: CheckBox,
                                       private val recyclable: Boolean,
                                       private val activity: ImageActivity,
                                       private val item: FileItem,
                                       private val items: ArrayList<app.model.FileItem>) : MultiOptionDialog.ActionListener() {
        /**
         * Unchecked on a recyclable item moves it to the recycle bin and removes the page when
         * clearRecords reports success; otherwise the item becomes pendingDelete and TaskService
         * deletes it, with the page removed once the DELETE RefreshEvent arrives.
         */
        override fun onPositiveClick(dialog: SizedDialog) {
            if (!box.isChecked() && recyclable) {
                NewUserFlow.trackNewUserFlow("Operate/delete")
                RecycleBin.getInstance().recycleAsync(FileUtils.toFiles(items)
                ) { success: Boolean -> clearRecords(items, activity, item, success) }
            } else {
                activity.pendingDelete = item
                // not log delete
                val activityIntent = Intent(activity, TaskService::class.java)
                activityIntent.setAction("com.filemamager.action_start")
                val paths = ArrayList<String>()
                for (tmp in items) {
                    paths.add(tmp.getAbsolutePath2())
                }
                // Same 500-path split as onPermissionGranted.
                if (paths.size > 500) {
                    TaskQueue.clear()
                    TaskQueue.putPaths(paths)
                } else {
                    activityIntent.putStringArrayListExtra("list", paths)
                }
                activityIntent.putExtra("code", 3)
                activity.startService(activityIntent)
            }

            super.onPositiveClick(dialog)
        }

        companion object {
            /**
             * Drops the cached category, hidden and favorite records for the paths after a
             * successful recycle, then posts the UI part to the main thread through
             * runOnMainThread.
             */
            private fun clearRecords(items: ArrayList<app.model.FileItem>,
                                     activity: ImageActivity,
                                     item: FileItem,
                                     success: Boolean) {
                val paths = ArrayList<String>()
                for (s in ArrayList<app.model.FileItem>(items)) {
                    paths.add(s.getAbsolutePath2())
                }
                // A failed recycle leaves the files in place, so their records are kept.
                if (success) {
                    CacheCleaner.clearCategories(paths)
                    HideDb.getInstance().unhideAll(paths)
                    FavoriteDb.getInstance().deleteByPaths(paths)
                }
                MyApplication.helper.getInstance().runOnMainThread(Runnable { onRecycleResult(success, activity, item) })
            }

            /**
             * Only a successful recycle shows the toast and removes the page, which also posts a
             * DELETE event; the new-user flow ends either way.
             */
            private fun onRecycleResult(success: Boolean,
                                        activity: ImageActivity,
                                        item: FileItem) {
                if (success) {
                    NewUserFlow.trackNewUserFlow("Operate/delete/success")
                    RatingHelper.increaseRateAttempts()
                    ToastUtils2.show(R.string.m0)
                    activity.removeItem(item)
                }
                NewUserFlow.markNewFlowEnd()
            }
        }
    }

    /**
     * Runs inside the background runnable from confirmDelete and posts the text back to the main
     * thread.
     */
    private fun loadSizeLater(data: FileItem, tv: TextView, activity: ImageActivity) {

        val fileSize = data.length()
        MyApplication.helper.getInstance().runOnMainThread(Runnable { setSizeText(tv, activity, fileSize) })
    }

    private fun setSizeText(tv: TextView, activity: ImageActivity, fileSize: Long) {
        tv.setText(activity.getString(R.string.i5, "0", "1", CommonUtils.formatFileSize(fileSize)))
    }

    /**
     * 是否在保险箱
     */
    private fun isInSafeFolder(): Boolean {
        return inSafeFolder
    }

    /**
     * Checked shows the fc message and unchecked the lw message, matching the permanent and
     * recycle paths in DeleteDialogCallback; nothing changes once the activity is going away.
     */
    private fun updateCheckText(dialog: MultiOptionDialog, checkBox: CompoundButton, check: Boolean) {
        if (this@ImageActivity.isDestroyed() || this@ImageActivity.isFinishing()) {
            return
        }
        val text = this@ImageActivity.getString(if (check) R.string.fc else R.string.lw)
        dialog.setMessage(text)
    }

    /**
     * 移动到文件管理页面
     */
    private fun openPicturesDir(activity: ImageActivity, view: View) {
        // Opens the file browser action on the Pictures folder that PhotoEditFiles reports.
        val intent = Intent("files.fileexplorer.filemanager" + ".action.file_explore")
        intent.putExtra("path", PhotoEditFiles.getXFolderPath(Environment.DIRECTORY_PICTURES))
        activity.startActivity(intent)
    }

    /**
     * 显示保存路劲提示
     * @param path 图片路劲
     */
    private fun showSavedPrompt(path: String) {
        // Only images saved under that Pictures folder get a Snackbar whose action opens it; any
        // other path shows a plain toast.
        val dstDir = PhotoEditFiles.getXFolderPath(Environment.DIRECTORY_PICTURES)!!
        if (path.startsWith(dstDir)) {
            val activity = this
            Snackbar.make(this.findViewById<View>(android.R.id.content)!!, this.getString(R.string.j9, path), Snackbar.LENGTH_LONG)
                .setAction(this.getString(R.string.am), View.OnClickListener { view: View ->
                    this.openPicturesDir(
                        activity, view
                    )
                })
                .show()
        } else {
            ToastUtils2.show(R.string.p7)
        }
    }

    companion object {
        private const val HIDE_DELAY = 3000L

        /**
         * Clears all pending hides first, so stacked scheduleHide calls hide only once, and stops
         * if the activity is finishing or destroyed.
         */
        private fun hideControls(activity: ImageActivity) {
            activity.handler.removeCallbacksAndMessages(null)
            if (activity.isFinishing() || activity.isDestroyed()) {
                return
            }
            activity.uiVisible = false
            activity.systemUi!!.hideUi()
            activity.controlsView!!.setVisibility(View.GONE)
            activity.fadeOut(activity.bottomBar)
        }

        @JvmStatic
        fun startViewer(context: Context, index: Int) {
            val activityIntent = Intent(context, ImageActivity::class.java)
            activityIntent.putExtra("index", index)
            context.startActivity(activityIntent)
        }

        @JvmStatic
        fun loadImage(path: String?, uri: Uri?, lastModified: Long, imageView: SubsamplingScaleImageView, loadView: View, policy: ScaleLoadPolicy?) {
            val isGif = "gif".equals(com.blankj.utilcode.util.FileUtils.getFileExtension(path), ignoreCase = true)
            setLoding(path, uri, lastModified, imageView, loadView, policy, isGif)
        }

        private fun setLoding(path: String?, uri: Uri?, lastModified: Long,
                              imageView: SubsamplingScaleImageView, loadView: View, policy: ScaleLoadPolicy?, isGif: Boolean) {
            // Without a path nothing loads and the loading view keeps its state.
            if (path == null) {
                return
            }
            var source: Any? = null
            // http(s) and vault paths go through Glide as a GlideUrl or AudioFetchModel,
            // downsampled by policy, which must be non-null then; other paths go straight to the
            // subsampling view.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                source = GlideUrl(path)
            } else if (path.startsWith(FileUtil.safeFolderDir)) {
                source = AudioFetchModel(path)
            }
            if (source == null) {
                var uri_tmp: Uri? = null
                if (uri != null) {
                    uri_tmp = uri
                } else if (path.startsWith("content://")) {
                    uri_tmp = path.toUri()
                }

                // On this branch the loading view hides at once, before the image is set.
                loadView.setVisibility(View.GONE)
                GlobalScope.launch(Dispatchers.Main) {
                    val imageSource = withContext(Dispatchers.IO) {
                        uri_tmp?.let { it1 -> ImageSource.uri(it1) } ?: ImageSource.uri(path)
                    }

                    if (isGif) {
                        imageSource.tilingDisabled()
                    }
                    if (imageView.getContext() != null) {
                        imageView.setImage(imageSource)
                    }
                    RatingHelper.increaseRateAttempts()
                    EventBus.getDefault().post(RefreshEvent(RefreshEvent.EventAction.OPEN))
                    NewUserFlow.trackNewUserFlow("Operate/Open/success")
                }
            } else {
                // lastModified alone keys the cache, so an unchanged file reuses its disk-cached
                // bitmap.
                Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(source)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(ObjectKey(lastModified))
                    .downsample(policy!!)
                    .into(SubsamplingTarget(imageView, loadView, isGif))
            }
        }
    }
}
