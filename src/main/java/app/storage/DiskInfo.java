/*
 * Describes one storage disk by its path, name, manufacturer, type and UUID, plus removable,
 * mounted, USB, SD-card and read-only flags, and carries it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor are a pair that must keep the same field
 * order. CREATOR is how Android rebuilds an instance from a Parcel.
 */
package app.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class DiskInfo implements Parcelable {
    private boolean readOnly;
    private boolean removable;
    private String path;
    private boolean mounted;
    private boolean usb;
    private boolean sdCard;
    private String diskType;
    private String uuid;
    private String name;
    private String manufacturer;

    public DiskInfo() {}

    /**
     * Full constructor; readOnly is not a parameter and starts false.
     */
    public DiskInfo(String uuid, boolean removable, String path, boolean mounted, boolean usb, boolean isSdCard, String name, String manufacturer, String diskType) {
        this.uuid = uuid;
        this.removable = removable;
        this.path = path;
        this.mounted = mounted;
        this.usb = usb;
        this.sdCard = isSdCard;
        this.name = name;
        this.manufacturer = manufacturer;
        this.diskType = diskType;
    }

    /**
     * Same as the full constructor, but uuid stays null until setUuid is called.
     */
    public DiskInfo(boolean removable, String path, boolean mounted, boolean usb, boolean isSdCard, String name, String manufacturer, String diskType) {
        this.removable = removable;
        this.path = path;
        this.mounted = mounted;
        this.usb = usb;
        this.sdCard = isSdCard;
        this.diskType = diskType;
        this.name = name;
        this.manufacturer = manufacturer;
    }

    public String getDiskType() {
        return diskType;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parceled contents hold no special objects such as file
        // descriptors.
        return 0;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isMounted() {
        return mounted;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isSdCard() {
        return sdCard;
    }

    public boolean isUsb() {
        return usb;
    }

    // Setters
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSdCard(boolean sdCard) {
        this.sdCard = sdCard;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Android looks up this field by name to unparcel a DiskInfo; createFromParcel hands the
     * Parcel to the protected constructor.
     */
    public static final Creator<DiskInfo> CREATOR = new Creator<DiskInfo>() {
        @Override
        public DiskInfo createFromParcel(Parcel in) {
            return new DiskInfo(in);
        }

        @Override
        public DiskInfo[] newArray(int size) {
            return new DiskInfo[size];
        }
    };

    @Override
    public String toString() {
        // Debug text; uuid and readOnly are not included.
        return "MyDiskInfo{" +
                "removable=" + removable +
                ", path='" + path + '\'' +
                ", mounted=" + mounted +
                ", isUsb=" + usb +
                ", isSdCard=" + sdCard +
                ", name='" + name + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", diskType='" + diskType + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields go out as removable, path, mounted, usb, sdCard, name, manufacturer, diskType and
        // uuid, with each boolean as one byte of 1 or 0. Reordering here without the same change
        // in the Parcel constructor shifts every later read. readOnly is not written, so it
        // arrives as false.
        parcel.writeByte((byte) (this.removable ? 1: 0));
        parcel.writeString(this.path);
        parcel.writeByte((byte) (this.mounted ? 1 : 0));
        parcel.writeByte((byte) (this.usb ? 1 : 0));
        parcel.writeByte((byte) (this.sdCard ? 1 : 0));
        parcel.writeString(this.name);
        parcel.writeString(this.manufacturer);
        parcel.writeString(this.diskType);
        parcel.writeString(this.uuid);
    }

    protected DiskInfo(Parcel parcel) {
        // Reads back in exactly the write order; any nonzero byte counts as true.
        this.removable = parcel.readByte() != 0;
        this.path = parcel.readString();
        this.mounted = parcel.readByte() != 0;
        this.usb = parcel.readByte() != 0;
        this.sdCard = parcel.readByte() != 0;
        this.name = parcel.readString();
        this.manufacturer = parcel.readString();
        this.diskType = parcel.readString();
        this.uuid = parcel.readString();
    }
}
