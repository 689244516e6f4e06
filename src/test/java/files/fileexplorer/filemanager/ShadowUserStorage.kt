package files.fileexplorer.filemanager

import android.content.Context
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The host's user environment lists no external storage directory, which Environment.isExternalStorageManager()
 * reads; the device's is its primary storage (ShadowPhoneStorage).
 */
@Implements(className = "android.os.Environment\$UserEnvironment", isInAndroidSdk = false)
class ShadowUserStorage : ShadowEnvironment.ShadowUserEnvironment() {
    @Implementation
    override fun getExternalDirs(): Array<File> = arrayOf(Environment.getExternalStorageDirectory())
}

/** The app's external files folders in <root>/Android/data/<package>/files, as on a phone. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowAppFiles : ShadowContextImpl() {
    @RealObject private lateinit var context: Context

    @Implementation
    override fun getExternalFilesDir(type: String?): File =
        File(Environment.getExternalStorageDirectory(), "Android/data/${context.packageName}/files" +
            (type?.let { "/$it" } ?: "")).apply { mkdirs() }

    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(getExternalFilesDir(type))
}
