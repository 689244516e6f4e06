package files.fileexplorer.filemanager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import androidx.test.core.app.ApplicationProvider
import app.filecache.CacheCleaner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration

/**
 * The device the start runs on, laid out as a phone (ShadowPhoneStorage, ShadowAppFiles): a primary
 * storage volume at .../storage/emulated/0 holding some folders and files, the app's external files
 * and cache folders under its Android/data/<package>, the media store indexing its files
 * (MediaStoreRows), a Wi-Fi network with internet, and the permissions the app asks for granted as a user grants them.
 */
object Device {
    /** [files] adds a test's own files to the storage root before the media store indexes it and the app starts. */
    fun prepare(files: (root: File) -> Unit = {}) {
        // Robolectric drops the main looper's messages between tests, which can leave EventBus's main-thread poster
        // waiting for one that never comes: each test starts with a fresh bus, as a process does.
        org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // The storage holds its files, indexed by the media store, before the app starts (lazyApplication
        // in robolectric.properties), as on a phone: the app's start scans find them.
        val root = Environment.getExternalStorageDirectory()
        // Each test's device starts on an empty storage, and with no category lists in memory, as a fresh process has.
        root.deleteRecursively()
        listOf(CacheCleaner.getVideoCategory(), CacheCleaner.getAudioCategory(), CacheCleaner.getImageCategory(),
            CacheCleaner.getDocCategory(), CacheCleaner.getApkCategory(), CacheCleaner.getArchiveCategory()).forEach { it.clearCache() }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The volume list is one for all StorageManagers: filled before the app (and its StorageManager) exists.
        ShadowStorageManager().addStorageVolume(
            StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build()
        )
        // 64 GB storage (4 KB blocks), half of it free
        for (path in listOf(Environment.getDataDirectory(), root)) ShadowStatFs.registerStats(path, 16_000_000, 8_000_000, 8_000_000)
        for (dir in listOf("Download", "DCIM/Camera", "Music", "Movies", "Documents")) File(root, dir).mkdirs()
        File(root, "Download/report.pdf").writeText("%PDF-1.4\n")
        File(root, "Documents/notes.txt").writeText("Shopping list\n")
        File(root, "Music/song.mp3").writeBytes(ByteArray(2048))
        File(root, "Movies/clip.mp4").writeBytes(ByteArray(4096))
        File(root, "DCIM/Camera/photo.png").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        files(root)
        MediaStoreRows.scan()
        // On a Wi-Fi network with internet, as a phone is (the connectivity state is one for all
        // ConnectivityManagers; only the device's state: nothing here reaches an outside address).
        ShadowConnectivityManager().apply {
            val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
            setActiveNetworkInfo(wifi)
            setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        }
        // A GPU whose largest texture is 4096 px, which the image viewer reads once and keeps (Robolectric has no EGL).
        app.util.GlTextureLimit::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        // The app starts here, with the device's media store in place of Robolectric's own.
        System.setProperty("robolectric.installFakeMediaProvider", "false")
        val app = ApplicationProvider.getApplicationContext<Application>()
        System.clearProperty("robolectric.installFakeMediaProvider")
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.SET_WALLPAPER // granted at install
        )
    }

    /** Launches the manifest's LAUNCHER activity and follows the activities it hands on to. */
    fun launch(): Activity? {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        var intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            // Work on background threads posts back to the main thread: let both run for 10 s of the clock.
            repeat(100) {
                Thread.sleep(30)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            intent = shadowOf(activity).nextStartedActivity ?: return activity
            if (intent.component?.packageName != ctx.packageName) return activity
        }
    }
}
