/*
 * Asks the system connectivity service for the active network and answers true only when that
 * network reports the internet capability.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import core.AppContextHolder

/** Whether the device has a working network connection. */
object NetworkChecks {
    @JvmStatic
    fun isOnline(): Boolean {
        val manager = AppContextHolder.get().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // No active network, or capabilities that cannot be read for it, count as offline.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
