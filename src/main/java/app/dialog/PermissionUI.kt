/*
 * Runs the flow that asks the user, through the system document-tree picker, to grant access to a
 * storage volume or to an Android/data or Android/obb folder, and reports the outcome through
 * ResultListener. A caller wraps an Activity or Fragment, sets listener and calls showExplanation.
 * That method resolves the volume root into diskPath and sets isOtg off the main thread, then
 * shows an ImageDialog explaining the step. If the user confirms, the picker opens, and after 500
 * ms a hint activity opens too. The host must forward its result to onActivityResult, which checks
 * the picked tree against diskPath, then stores and persists the URI. Because diskPath and isOtg
 * are written before the picker opens and read when the result arrives, one instance serves one
 * request at a time.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import androidx.fragment.app.Fragment
import analytics2.Analytics
import app.dialog2.ImageDialog
import app.dialog2.MultiOptionDialog
import app.model.LocalFile
import app.util.DeviceBrand
import app.util.DlgUtils
import app.util.PrefStore
import app.util.FileOps
import app.util.FileUtils
import app.util.StorageUtils
import androidx.documentfile.provider.DocumentFile as UsbDocumentFile
import filemanger.manager.iostudio.manager.MyApplication
import filemanger.manager.iostudio.manager.OutPermissionHintActivity
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class PermissionUI{

    /**
     * The three request codes tell onActivityResult which launch produced the result. SD and OTG
     * picks come from requestPermission and tree picks from openDocumentTree, and several path
     * checks are skipped for requestCodeTree.
     */
    private var requestCodeSd = 0x123
    private var requestCodeOtg = 0x124
    private var requestCodeTree = 0x125


    /**
     * The constructors set only one of activity and fragment, so startActivityForResultSafely and
     * showExplanation pick whichever is non-null.
     */
    private var activity: Activity? = null
    private var fragment: Fragment? = null
    /**
     * This is the folder the user is expected to grant, either a volume root or an Android
     * subfolder. It is set before the picker opens, and onActivityResult ignores the result when
     * it is still null.
     */
    private var diskPath: String? = null
    /**
     * Set in showExplanation from StorageUtils.isPrimaryVolumePath. It chooses the dialog text and
     * images, the request code and the analytics event names.
     */
    private var isOtg = false
    var listener:ResultListener?= null
    constructor(activity: Activity){
        this.activity = activity
    }
    constructor(fragment: Fragment){
        this.fragment = fragment
    }


    /**
     * Turns the tree URI into the document URI of its root and queries its display name. If
     * several rows come back, the last one wins, and the result is null when there are no rows or
     * the query throws. onActivityResult uses it only below API 23, to compare "/storage/<name>"
     * with diskPath.
     */
    private  fun getDisplayNameFromUri(uri: Uri): String? {
        val folderUri = DocumentsContract.buildDocumentUriUsingTree(uri,
            DocumentsContract.getTreeDocumentId(uri))
        var displayName: String?=null
        try {
            val query = MyApplication.helper.getInstance().contentResolver.query(
                    folderUri,
                    arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                    null,
                    null,
                    null
            )
            query.use {
                it?.let {
                    while (it.moveToNext()){
                        displayName = it.getString(0)
                    }
                }

            }

        }catch (e:Exception){
                e.printStackTrace()
        }
        return displayName
    }

    /**
     * path is a document id such as "primary:Android/data/com.x". On API 30 and above it becomes
     * the picker's initial location under the external storage provider. Any exception is printed
     * and nothing is launched, so the listener hears nothing.
     */
    private fun openDocumentTree(path:String){
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            if (Build.VERSION.SDK_INT >= 30) {
                val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", path)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
            }
            startActivityForResultSafely(activity, fragment, intent, requestCodeTree)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    /**
     * Finds the volume root on the IO dispatcher, then builds the picker intent on the main
     * thread. Any exception, including one from the !! on fromTreeUri, is printed, and then no
     * picker opens.
     */
    private fun requestPermission() = GlobalScope.launch(Dispatchers.Main) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        try {
            val path = withContext(Dispatchers.IO) {
                findStorageVolumePath(diskPath)
            }
            if(path!=null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //初始URI
                    val initialUri = FileOps.toUri(path)
                    if (initialUri != null) {
                        val documentFile = UsbDocumentFile.fromTreeUri(MyApplication.helper.getInstance(), initialUri)
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile!!.uri)
                    } else {
                        //当前访问URI解析
                        val pathName = File(path).name
                        val uri = "content://com.android.externalstorage.documents/tree/$pathName:"
                        val documentFile = UsbDocumentFile.fromTreeUri(MyApplication.helper.getInstance(), Uri.parse(uri))
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile!!.uri)
                    }
                }
            }

            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            if(isOtg) {
                Analytics.trackEvent("OTGPermission", "OTGPermissionStart")
            }
            else{
                Analytics.trackEvent("SDPermission", "SDPermissionStart")
            }
            // The request code records whether this was an OTG or an SD request, so
            // onActivityResult applies the root-path checks and logs the matching events.
            startActivityForResultSafely(
                activity, fragment, intent,
                if (isOtg) requestCodeOtg else requestCodeSd
            )
        }catch (e:Exception){
            e.printStackTrace()
        }

    }







    /**
     * Maps a path under Android/data or Android/obb, on primary or removable storage, to diskPath
     * and a document id. Paths outside those folders leave diskPath unchanged and return before
     * any dialog, with no listener callback.
     */
    private fun showAndroidDirDialog(context: Context?, path: String?) {
        if(path==null || context == null)return
        var perPath:String? = null
        val externalStorage = StorageUtils.getRemovableStoragePath()
        val needShowGuide: Boolean = path.startsWith("/storage/emulated/0/Android/")
        if (needShowGuide) {
            var dir = if (path.startsWith("/storage/emulated/0/Android/data/")) {
                "/Android/data"
            } else {
                "/Android/obb"
            }
            var diskPresPath: String? = null
            // Above API 31 the grant narrows to the child folder; at or below it the whole data or
            // obb folder is requested. For example, "/storage/emulated/0/Android/data/com.x/"
            // gives result "com.x/", then subPath "com.x", then diskPresPath "/data/com.x". That
            // yields diskPath "/storage/emulated/0/Android/data/com.x" and perPath
            // "primary:Android/data/com.x".
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S){
                //31
                diskPresPath = if (path.startsWith("/storage/emulated/0/Android/data/")) {
                    "/data/"
                } else {
                    "/obb/"
                }
                val result = path.replace("/storage/emulated/0$dir/","")
                val subPath =if (result.endsWith("/")){
                    result.substring(0, result.lastIndexOf("/"))
                }else result
                diskPresPath+=subPath
            }else {
                diskPresPath = if (!path.startsWith("/storage/emulated/0/Android/data")) {
                    "/obb"
                } else {
                    "/data"
                }
            }


            diskPath = "/storage/emulated/0/Android$diskPresPath"
            perPath = "primary:Android$diskPresPath"
        }else if(externalStorage!=null && path.startsWith("$externalStorage/Android/")){
            val volumeName = com.blankj.utilcode.util.FileUtils.getFileName(externalStorage)
            var dir = if (path.startsWith("$externalStorage/Android/data/")) {
                "/Android/data"
            } else {
                "/Android/obb"
            }
            var diskPresPath: String? = null
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S){
                //31
                diskPresPath = if (path.startsWith("$externalStorage/Android/data/")) {
                    "/data/"
                } else {
                    "/obb/"
                }
                val result = path.replace("$externalStorage$dir/","")
                val subPath =if (result.endsWith("/")){
                    result.substring(0, result.lastIndexOf("/"))
                }else result
                diskPresPath+=subPath
            }else {
                diskPresPath = if (!path.startsWith("$externalStorage/Android/data")) {
                    "/obb"
                } else {
                    "/data"
                }
            }
            diskPath = "$externalStorage/Android$diskPresPath"
            perPath = "$volumeName:Android$diskPresPath"
        }
        // Clears the value stored under the primary storage root on every call, even when no
        // dialog follows.
        PrefStore.putString2("/storage/emulated/0", null)
        val text = context.getString(R.string.ur)
        if(perPath==null)return

        // A val copy, so the listener below captures a non-null String.
        val path1 = perPath

        val dialog = ImageDialog(context)
                .setText(text)
                .setImageResource(R.mipmap.ak)
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onNegativeClick(sizedDialog: SizedDialog) {
                        listener?.onPermissionFailed()
                        super.onNegativeClick(sizedDialog)
                    }

                    // Opens the picker first, then 500 ms later starts OutPermissionHintActivity
                    // with the same text and image, so the hint starts after the picker.
                    override fun onPositiveClick(dialog: SizedDialog) {
                        openDocumentTree(path1)
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(500L)
                            val intent = Intent(context, OutPermissionHintActivity::class.java)
                            intent.putExtra("hintText",text)
                            intent.putExtra("hintImg",R.mipmap.ak)
                            context.startActivity(intent)
                        }
                        super.onPositiveClick(dialog)
                    }

                })
        dialog.setCancelable(false)
        dialog.show()

    }

    companion object {

        /**
         * The volume root of path when writing there needs a tree grant not given yet (SD card,
         * USB); null when the path can be written directly or its tree is granted.
         */
        @JvmStatic
        fun getPermissionRoot(path: String?): String? {
            // Returns null when no known volume contains the path, when the root is primary or
            // directly writable, or when a grant for the root is already persisted.
            val root = findStorageVolumePath(path) ?: return null
            if (StorageUtils.isPrimaryPath(root) || FileUtils.canWriteToDir(root)) return null
            return if (FileOps.isPersisted(FileOps.resolvePath(root))) null else root
        }

        /** The key under which the tree URI of path's volume is stored (see FileOps.resolvePath). */
        @JvmStatic
        fun uriFromPath(path: String?): String? = findStorageVolumePath(path)

        @JvmStatic
        fun findStorageVolumePath(p: String?): String? {
            if (p == null) return null

            val allVolumes = StorageUtils.getAllVolumes()

            return if (p.startsWith("content://")) {
                allVolumes.forEach { file ->
                    if (file.isUsb) return file.getPath()
                }
                null
            } else {
                allVolumes.forEach { file ->
                    if (p.startsWith(file.getPath())) {
                        return file.getPath()
                    }
                }
                null
            }
        }
    }

    /**
     * Text depends on isOtg and on whether the API is at least 29. Below API 29 the hint activity
     * gets a different image (ao or aq) from the dialog's (an or ap). From API 29 on, both use the
     * same image.
     */
    private fun showDialog(context: Context) {
        var text: CharSequence
        var res: Int
        if(isOtg) {
            text = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getString(R.string.gv)
            }else{
                context.getString(R.string.gw)
            }

            res = R.mipmap.an
        }
        else {
            text = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getString(R.string.gx)
            }else{
                context.getString(R.string.gy)
            }
            res = R.mipmap.ap
        }
        val dialog =ImageDialog(context)
                .setText(text)
                .setImageResource(res)
                .setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onNegativeClick(sizedDialog: SizedDialog) {
                        listener?.onPermissionFailed()
                        super.onNegativeClick(sizedDialog)
                    }

                    override fun onPositiveClick(dialog: SizedDialog) {
                        requestPermission()
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(500L)
                            val intent = Intent(context, OutPermissionHintActivity::class.java)
                            // getString returns a String, so this cast holds for both branches
                            // above.
                            intent.putExtra("hintText", text as String)
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                                res = if(isOtg)  R.mipmap.ao
                                else R.mipmap.aq
                            intent.putExtra("hintImg",res)
                            context.startActivity(intent)
                        }
                        super.onPositiveClick(dialog)
                    }

        })
        dialog.setCancelable(false)
        DlgUtils.showSafely(dialog)
    }

    /**
     * activity takes priority; if both are null, nothing is launched.
     */
    private fun startActivityForResultSafely(
            activity: Activity?,
            fragment: Fragment?,
            intent: Intent,
            requestCode: Int
    ) {
        if (activity != null)
            activity.startActivityForResult(intent, requestCode)
        else if (fragment != null)
            fragment.startActivityForResult(intent, requestCode)
    }


    /**
     * Any requestCode other than requestCodeTree is treated as an SD or OTG pick; the method does
     * not check for the other two codes. The checks run in order, and each failure releases the
     * grant and reports failure. When diskPath is null, the result is only logged and the listener
     * is not called.
     */
    @SuppressLint("WrongConstant")
    fun onActivityResult(requestCode: Int, resultCode: Int, data:Intent) {
        if (diskPath == null) {
            if(isOtg) {
                Analytics.trackEvent("OTGPermission", "OTGPermissionDiskPathNone")
            }
            else{
                Analytics.trackEvent("SDPermission","SDPermissionDiskPathNone")
            }
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            val uri = data.data
            // Below API 23, a non-tree pick must be the volume whose display name matches the last
            // part of diskPath.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && uri != null && requestCode != requestCodeTree) {
                val displayName = getDisplayNameFromUri(uri)
                val actualName = "/storage/$displayName"
                if (diskPath != actualName){
                    if(isOtg) {
                        Analytics.trackEvent("OTGPermission", "OTGPermissionLOLLIPOP")
                    }
                    else{
                        Analytics.trackEvent("SDPermission","SDPermissionLOLLIPOP")
                    }
                    listener!!.onPermissionFailed()
                    return
                }
            }
            // For a tree URI this is like "/tree/1234-ABCD:". A non-tree pick without ':' is
            // rejected.
            val path = uri!!.path!!
            if (!path.contains(":") && requestCode != requestCodeTree) {
                if(isOtg) {
                    Analytics.trackEvent("OTGPermission", "OTGPermissionSelectNotRootPath")
                }
                else{
                    Analytics.trackEvent("SDPermission","SDPermissionSelectNotRootPath")
                }
                FileOps.releasePermission(uri)
                listener!!.onPermissionFailed()
                return
            }
            // A tree request only needs the picked path to contain the last segment of diskPath,
            // such as "com.x".
            if (requestCode == requestCodeTree){
                val diskName = File(diskPath!!).name
                if (!path.contains(diskName)){
                    FileOps.releasePermission(uri)
                    listener?.onPermissionFailed()
                    return
                }
            }
            // Drops the last character: "/tree/1234-ABCD:" becomes "/tree/1234-ABCD".
            val realPath = path.substring(0, path.length - 1)
            // Non-tree picks are rejected when any pick is under "/tree/primary". On API 23 and
            // above, except on Vivo devices, they are also rejected when the path lacks the volume
            // folder name.
            if (requestCode != requestCodeTree && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !realPath.contains(File(diskPath!!).name) && !DeviceBrand.isVivo()) || realPath.startsWith("/tree/primary"))) {
                Log.d("fjwlejfle", "onActivityResult: "+realPath +"       "+File(diskPath!!).name)
                //dir name does not match
                FileOps.releasePermission(uri)
                listener!!.onPermissionFailed()
                if(isOtg) {
                    Analytics.trackEvent("OTGPermission", "OTGPermissionSelectWrongPath")
                }
                else{
                    Analytics.trackEvent("SDPermission","SDPermissionSelectWrongPath")
                }
                return
            }
            Log.d("jflwjlefj", "onActivityResult: $uri"+"    disk: $diskPath")
            if(isOtg) {
                Analytics.trackEvent("OTGPermission", "OTGPermissionSuccess")
            }
            else{
                Analytics.trackEvent("SDPermission","SDPermissionSuccess")
            }
            // The URI is stored under diskPath before the grant is persisted. The flags are the
            // result intent's read and write grant bits, and the listener hears of success only
            // after takePersistableUriPermission returns.
            FileOps.storeUri(diskPath!!, uri)
            val takeFlags: Int = (data.flags
                    and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            try {
                MyApplication.helper.getInstance().contentResolver.takePersistableUriPermission(uri, takeFlags)
                listener!!.onPermissionGranted(uri)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        } else {
            if (requestCode != requestCodeTree){
                if(isOtg) {
                    Analytics.trackEvent("OTGPermission", "OTGPermissionCancel")
                }
                else{
                    Analytics.trackEvent("SDPermission","SDPermissionCancel")
                }
            }

            listener!!.onPermissionFailed()
        }
    }

    /**
     * Same as showExplanation with isAndroidDir false.
     */
    fun showExplanationAuto(path: String?){
        showExplanation(path)
    }

    /** Asks for access to the volume of path: the explanation first, then the tree picker. */
    fun requestPermission(path: String?) = showExplanation(path)

    /**
     * Paths under "/cust/media" or "/hw_product" fail at once, but only when a listener is set.
     * diskPath and isOtg are computed before any dialog so that onActivityResult can read them.
     * showAndroidDirDialog then replaces diskPath with the Android subfolder. If no usable context
     * is found, no dialog opens and nothing is reported.
     */
    fun showExplanation(path: String?, isAndroidDir: Boolean = false) {
        GlobalScope.launch(Dispatchers.Main) {
            if (listener != null && path != null) {
                if (path.startsWith("/cust/media") || path.startsWith("/hw_product")) {
                    listener!!.onPermissionFailed()
                    return@launch
                }
            }
            withContext(Dispatchers.IO) {
                diskPath = findStorageVolumePath(path)
                if (path != null)
                    isOtg = StorageUtils.isPrimaryVolumePath(LocalFile(path))
            }
            val context: Activity? = when {
                // A finishing or destroyed activity yields no context. A fragment gives its host
                // activity, which can be null when detached.
                activity != null && !activity!!.isFinishing && !activity!!.isDestroyed -> activity
                fragment != null -> fragment!!.activity
                else -> null
            }
            if (isAndroidDir) {
                showAndroidDirDialog(context, path)
            } else {
                context?.let { showDialog(it) }
            }
        }
    }
    /**
     * onPermissionFailed covers rejected picks, cancellation and the negative button.
     * onPermissionGranted receives the picked tree URI.
     */
    interface ResultListener {
        fun onPermissionGranted(uri: Uri)
        fun onPermissionFailed()
    }
}
