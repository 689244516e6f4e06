package permission

import android.content.Context
import guard.AppGuard

/** Whether the app may delete from the storage it cleans. */
object StoragePermission {
    @JvmStatic
    fun isGranted(context: Context): Boolean = AppGuard.isAllowed(context)
}
