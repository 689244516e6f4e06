package app.storage;

import java.util.List;

public class VolumeList extends BaseEntity {
    private final List<UsbStorageInfo> volumes;
    private Boolean complete;

    /**
     * complete starts null, which isComplete reports as false.
     */
    public VolumeList(List<UsbStorageInfo> volumes) {
        this.volumes = volumes;
    }

    /**
     * Never returns null, even though the return type is Boolean.
     */
    public Boolean isComplete() {
        return complete != null && complete;
    }

    /**
     * Same as isComplete; lets Kotlin callers read and write it as the property complete.
     */
    public Boolean getComplete() {
        return isComplete();
    }

    public List<UsbStorageInfo> getVolumes() {
        return volumes;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }
}
