package helper;

import app.util.StorageUtils;

/** Free space of the volume that holds a folder, in megabytes. */
public final class StorageChecker {
    private static final StorageChecker INSTANCE = new StorageChecker();

    private StorageChecker() {
    }

    public static StorageChecker getInstance() {
        return INSTANCE;
    }

    public long getFreeSpace(String dir) {
        return StorageUtils.getAvailableSpace(dir) / (1024 * 1024);
    }
}
