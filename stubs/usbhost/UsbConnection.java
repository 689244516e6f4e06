/* Stand-in for the USB mass-storage driver (a device; its library is not served here): no USB mass
 * storage is ever attached, so there is no connection to open. */
package usbhost;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import usbinterface.UsbInterfaceInfo;

public final class UsbConnection {
    private UsbConnection() {
    }

    public static List<UsbConnection> getConnections(UsbDevice device, Context context) {
        return Collections.emptyList();
    }

    public void init() throws IOException {
    }

    public List<UsbInterfaceInfo> getInterfaces() {
        return Collections.emptyList();
    }

    public void close() {
    }
}
