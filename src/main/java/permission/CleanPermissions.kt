package permission

import android.content.Context
import guard.AppGuard

/** Whether the junk scan may read the storage: the same check the scan screen makes. */
object CleanPermissions {
    @JvmStatic
    fun hasPermission(context: Context): Boolean = AppGuard.isAllowed(context)
}
