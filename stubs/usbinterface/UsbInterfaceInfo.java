/* Stand-in for the USB mass-storage driver (a device; its library is not served here): see usbhost.UsbConnection. */
package usbinterface;

import usbendpoint.UsbEndpointInfo;

public interface UsbInterfaceInfo {
    UsbEndpointInfo getEndpoint();
}
