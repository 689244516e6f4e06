/*
 * Describes one storage volume (its path, mount state, removable, USB and SD card flags, name,
 * manufacturer, disk type and label) and passes it between Android components as a Parcelable.
 * Callers fill it through one of the constructors or the setters, and read it back through
 * getters. The selected flag is kept only in memory: writeToParcel skips it, so an instance
 * recreated from a parcel reports isSelected() as false.
 */
package filemanger.manager.iostudio.manager.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MyDiskInfo implements Parcelable {
    private boolean removable;
    private String path;
    private boolean mounted;
    private boolean usb;
    private boolean sdCard;
    private String name;
    private String manufacturer;
    private String diskType;
    private String label;
    /**
     * UI selection state; it defaults to false and changes only through setSelected.
     */
    private boolean selected;

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }



    /**
     * Leaves label null; use the other full constructor or setLabel to supply one.
     */
    public MyDiskInfo(boolean removable, String path, boolean mounted, boolean usb, boolean sdCard, String name, String manufacturer, String diskType) {
        this.removable = removable;
        this.path = path;
        this.mounted = mounted;
        this.usb = usb;
        this.sdCard = sdCard;
        this.diskType = diskType;
        this.name = name;
        this.manufacturer = manufacturer;
    }



    /**
     * Same as the other full constructor but also sets label, which takes the first argument
     * position.
     */
    public MyDiskInfo(String label, boolean removable, String path, boolean mounted, boolean usb, boolean sdCard, String name, String manufacturer, String diskType) {
        this.label = label;
        this.removable = removable;
        this.path = path;
        this.mounted = mounted;
        this.usb = usb;
        this.sdCard = sdCard;
        this.name = name;
        this.manufacturer = manufacturer;
        this.diskType = diskType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Leaves every field at its default: null strings and false flags.
     */
    public MyDiskInfo() {

    }

    public void setSdCard(boolean sdCard) {
        this.sdCard = sdCard;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Booleans arrive as single bytes, where any nonzero byte means true; the read order must
     * mirror writeToParcel field for field, with label last.
     */
    protected MyDiskInfo(Parcel in) {
        removable = in.readByte() != 0;
        path = in.readString();
        mounted = in.readByte() != 0;
        usb = in.readByte() != 0;
        sdCard = in.readByte() != 0;
        name = in.readString();
        manufacturer = in.readString();
        diskType = in.readString();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 for true and 0 for false, which the Parcel constructor
        // decodes.
        dest.writeByte((byte) (removable ? 1 : 0));
        dest.writeString(path);
        dest.writeByte((byte) (mounted ? 1 : 0));
        dest.writeByte((byte) (usb ? 1 : 0));
        dest.writeByte((byte) (sdCard ? 1 : 0));
        dest.writeString(name);
        dest.writeString(manufacturer);
        dest.writeString(diskType);
        // label goes last, matching the final read in the Parcel constructor; new fields must be
        // appended in the same position on both sides.
        dest.writeString(label);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static final Creator<MyDiskInfo> CREATOR = new Creator<MyDiskInfo>() {
        @Override
        public MyDiskInfo createFromParcel(Parcel in) {
            return new MyDiskInfo(in);
        }

        @Override
        public MyDiskInfo[] newArray(int size) {
            return new MyDiskInfo[size];
        }
    };

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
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

    /**
     * Lists every parcelled field except label; selected is also left out.
     */
    @Override
    public String toString() {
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
}
