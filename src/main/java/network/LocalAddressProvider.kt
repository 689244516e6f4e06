package network

import app.util.NetworkUtils
import java.net.InetAddress
import kotlin.reflect.KClass

/** This device's address on the Wi-Fi network. */
object LocalAddressProvider {

    /** The address when it is of the given kind (InetAddress for any), else null; null off Wi-Fi. */
    fun get(type: KClass<out InetAddress>): InetAddress? {
        val ip = NetworkUtils.getLocalIpAddress()
        if (ip.isNullOrEmpty()) return null
        val address = InetAddress.getByName(ip)
        return if (type.isInstance(address)) address else null
    }
}
