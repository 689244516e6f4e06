/*
 * Reads the current Wi-Fi name and local IPv4 details from the platform, and classifies path
 * strings by URL scheme prefix; the methods are independent and share no state.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import filemanger.manager.iostudio.manager.MyApplication;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

public class NetworkUtils {

    /**
     * An SSID may come back wrapped in double quotes, so every quote character is stripped: "Home"
     * becomes Home. A null SSID is returned unchanged.
     */
    public static String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) MyApplication.requireApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        return ssid != null ? ssid.replaceAll("\"", "") : ssid;
    }

    public static int getIpv4PrefixLength() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                if (!nif.isUp()) continue;
                for (InterfaceAddress interfaceAddress : nif.getInterfaceAddresses()) {
                    if (interfaceAddress.getAddress() instanceof Inet4Address) {
                        if (!"127.0.0.1".equals(interfaceAddress.getAddress().getHostAddress())) {
                            return interfaceAddress.getNetworkPrefixLength();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getLocalIpAddress() {
        try {
            // Addresses of all wlan interfaces, most recently found first
            LinkedList<InetAddress> addrs = new LinkedList<>();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Only interfaces that are up, not loopback, and named with a wlan prefix are
                // considered.
                if (!intf.isUp() || intf.isLoopback() || !intf.getName().startsWith("wlan")) {
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    addrs.addFirst(enumIpAddr.nextElement());
                }
            }
            for (InetAddress inetAddress : addrs) {
                if (!inetAddress.isLoopbackAddress()) {
                    String ip = inetAddress.getHostAddress();
                    // Textual IPv6 addresses always contain a colon, so a missing colon marks
                    // IPv4. The first IPv4 address found is returned, or an empty string if there
                    // is none or the scan fails.
                    boolean isIPv4 = ip.indexOf(':') < 0;

                    if (isIPv4)
                        return ip;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static boolean isSmbOrFtpPath(String path) {
        return !TextUtils.isEmpty(path) &&
                (path.startsWith("smb://") || path.startsWith("ftp://"));
    }

    /**
     * Same as isSmbOrFtpPath, with http and https added.
     */
    public static boolean isNetworkUrl(String path) {
        return !TextUtils.isEmpty(path) &&
                (path.startsWith("smb://") || path.startsWith("ftp://") ||
                        path.startsWith("http://") || path.startsWith("https://"));
    }
}
