package files.fileexplorer.filemanager

import android.os.Environment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The host's user environment lists no external storage directory, which Environment.isExternalStorageManager()
 * reads; the device's is Robolectric's external storage directory.
 */
@Implements(className = "android.os.Environment\$UserEnvironment", isInAndroidSdk = false)
class ShadowUserStorage : ShadowEnvironment.ShadowUserEnvironment() {
    @Implementation
    override fun getExternalDirs(): Array<File> = arrayOf(Environment.getExternalStorageDirectory())
}
