/*
 * Describes one mounted storage volume, with its path, label, capacity, free space and mount and
 * removable flags, and carries it between Android components as a Parcelable. The removable flag
 * also serves as the USB marker. Whether a volume is an SD card is worked out from that flag and
 * the path. Only nine fields cross a Parcel: writeToParcel writes them and the Parcel constructor
 * reads them back in the same order.
 */
package app.storage;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class UsbStorageInfo extends BaseEntity implements Parcelable {
    private String path;
    private String label;
    private boolean mounted;
    private boolean removable;
    private long capacity;
    private long freeSpace;
    private UsbDevice device;
    private int blockSize;
    private boolean active;
    private boolean verified;
    private String uuid;
    private String manufacturer;
    private int storageCount;

    public static final Creator<UsbStorageInfo> CREATOR = new Creator<UsbStorageInfo>() {
        @Override
        public UsbStorageInfo createFromParcel(Parcel in) {
            return new UsbStorageInfo(in);
        }

        @Override
        public UsbStorageInfo[] newArray(int size) {
            return new UsbStorageInfo[size];
        }
    };

    public UsbStorageInfo() {

    }

    /**
     * Reads in writeToParcel's order, and a boolean is true only when its byte is exactly 1.
     * active, uuid, manufacturer and storageCount are not in the parcel and keep their defaults.
     */
    public UsbStorageInfo(Parcel in) {
        path = in.readString();
        mounted = in.readByte() == 1;
        removable = in.readByte() == 1;
        capacity = in.readLong();
        freeSpace = in.readLong();
        label = in.readString();
        blockSize = in.readInt();
        verified = in.readByte() == 1;
        // The UsbDevice is read with its own class loader so the platform type can be rebuilt; a
        // device written as null comes back null.
        device = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    public UsbStorageInfo(String path, boolean mounted, boolean removable, long capacity, long freeSpace, String volumeLabel) {
        this.path = path;
        this.mounted = mounted;
        this.removable = removable;
        this.capacity = capacity;
        this.freeSpace = freeSpace;
        this.label = volumeLabel;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    /**
     * Gives the share of capacity in use: capacity 1000 and free 250 give (1000-250)*100/1000 =
     * 75.0. Zero capacity returns 0 before any division, and a NaN result also maps to 0. Float
     * math loses precision for very large byte counts.
     */
    public float getUsedPercent() {
        if (capacity==0) return 0;
        float p = ((float) (capacity - freeSpace) * 100f) / (float) capacity;
        return Float.isNaN(p) ? 0 : p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getCapacity() {
        return capacity;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The removable flag marks a USB drive: the home list builds its USB entry with it set.
     */
    public boolean isUsb() {
        return removable;
    }

    /**
     * A volume that is neither USB nor the primary storage is an SD card.
     */
    public boolean isSdCard() {
        // True only for a non-removable volume whose path differs from
        // StorageUtils.getPrimaryStoragePath(); a null path gives false.
        return !removable && path != null && !path.equals(app.util.StorageUtils.getPrimaryStoragePath());
    }

    /**
     * Sets removable, the same flag that isUsb and isSdCard read.
     */
    public void setDiskType(boolean usb) {
        this.removable = usb;
    }

    /**
     * Writes the label field; there is no separate name field.
     */
    public void setName(String name) {
        this.label = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * How many volumes were mounted when this entry was built.
     */
    public void setStorageCount(int storageCount) {
        this.storageCount = storageCount;
    }

    public int getStorageCount() {
        return storageCount;
    }

    public boolean isMounted() {
        return mounted;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.path);
        parcel.writeByte((byte) (this.mounted ? 1 : 0));
        parcel.writeByte((byte) (this.removable ? 1 : 0));
        parcel.writeLong(this.capacity);
        parcel.writeLong(this.freeSpace);
        parcel.writeString(this.label);
        parcel.writeInt(this.blockSize);
        parcel.writeByte((byte) (this.verified ? 1 : 0));
        parcel.writeParcelable(this.device, flags);
    }
}
