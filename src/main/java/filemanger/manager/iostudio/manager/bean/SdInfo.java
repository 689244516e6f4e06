/*
 * Describes a storage volume with its name, path, capacity figures and removable, USB, read-only,
 * mounted and selection flags, plus a slot number, a pluggable flag and a UsbDevice, and passes it
 * between components as a Parcelable. getUsagePercent turns the total and available sizes into a
 * used percentage. readOnly, mounted and selected are not written to the parcel, so a recreated
 * instance has them false.
 */
package filemanger.manager.iostudio.manager.bean;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class SdInfo extends filemanger.manager.iostudio.manager.storage.Storage implements Parcelable {
    private String name;
    private boolean removable;
    private boolean readOnly;
    private long totalSize;
    private long availableSize;
    private String path;
    private boolean selected;
    private boolean mounted;
    private boolean usb;
    private int slot;
    private boolean pluggable;
    /**
     * May be null; writeParcelable and readParcelable carry a null value through the parcel.
     */
    private UsbDevice usbDevice;

    public SdInfo() {
    }

    /**
     * Leaves readOnly, mounted, selected, slot, pluggable and usbDevice at their defaults.
     */
    public SdInfo(String name, boolean removable, boolean usb, long totalSize, long availableSize, String path) {
        this.name = name;
        this.removable = removable;
        this.usb = usb;
        this.totalSize = totalSize;
        this.availableSize = availableSize;
        this.path = path;
    }


    public long getAvailableSize() {
        return availableSize;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }

    /**
     * A boolean is true only when its byte equals 1; the read order must match writeToParcel
     * exactly, ending with usbDevice loaded through UsbDevice's class loader.
     */
    public SdInfo(Parcel in) {
        name = in.readString();
        removable = in.readByte() == 1;
        usb = in.readByte() == 1;
        totalSize = in.readLong();
        availableSize = in.readLong();
        path = in.readString();
        slot = in.readInt();
        pluggable = in.readByte() == 1;
        usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());

    }

    public static final Creator<SdInfo> CREATOR = new Creator<SdInfo>() {
        @Override
        public SdInfo createFromParcel(Parcel in) {
            return new SdInfo(in);
        }

        @Override
        public SdInfo[] newArray(int size) {
            return new SdInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (removable ? 1 : 0));
        dest.writeByte((byte) (usb ? 1 : 0));
        dest.writeLong(totalSize);
        dest.writeLong(availableSize);
        dest.writeString(path);
        dest.writeInt(slot);
        dest.writeByte((byte) (pluggable ? 1 : 0));
        // usbDevice goes last, matching the final read in the Parcel constructor.
        dest.writeParcelable(usbDevice, flags);
    }

    public void setUsb(boolean usb) {
        this.usb = usb;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the used share of totalSize on a 0 to 100 scale for consistent sizes; for example,
     * totalSize 200 and availableSize 50 give (150 * 100) / 200 = 75.0.
     */
    public float getUsagePercent() {
        // Returning early avoids dividing by zero when the total is unknown or empty.
        if (totalSize == 0) {
            return 0;
        }
        // Multiplying by 100f moves the arithmetic to float before dividing, so a fraction such as
        // 0.75 is not truncated to 0 by long division.
        float result = ((totalSize - availableSize) * 100f) / (float) totalSize;
        if (Float.isNaN(result)) {
            return 0;
        } else {
            return result;
        }
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isMounted() {
        return mounted;
    }

    public boolean isUsb() {
        return usb;
    }
}
