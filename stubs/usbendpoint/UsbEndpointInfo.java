/* Stand-in for the USB mass-storage driver (a device; its library is not served here): see usbhost.UsbConnection. */
package usbendpoint;

public interface UsbEndpointInfo {
    long getFirstValue();

    long getSecondValue();
}
