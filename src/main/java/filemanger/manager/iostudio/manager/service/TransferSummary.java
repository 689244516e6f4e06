/*
 * Totals for a batch transfer: the items, one mode shared by all of them, byte counters for total,
 * transferred, skipped and failed data, a finished flag and a free-text label. The constructor
 * stamps the mode on each item and sums their sizes into totalBytes. The other counters start at
 * zero and are set by callers. TransferItem is the Parcelable per-file record carrying name, size,
 * path, mode and bytes transferred.
 */
package filemanger.manager.iostudio.manager.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TransferSummary {
    private int mode;
    private List<TransferItem> items;
    private long totalBytes;
    private long transferredBytes;

    private long skippedBytes;
    private long failedBytes;
    private boolean finished = false;
    public String label;

    public TransferSummary(int mode, List<TransferItem> items) {
        this.mode = mode;
        this.items = items;
        applyMode(mode);
    }

    // 为每个条目设置模式，并累加总大小
    private void applyMode(int oldMode) {

        if (items != null) {
            for (TransferItem item : items) {
                item.setMode(oldMode);
                totalBytes += item.size;
            }
        }
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getFailedBytes() {
        return failedBytes;
    }

    public long getSkippedBytes() {
        return skippedBytes;
    }

    public List<TransferItem> getItems() {
        return items;
    }

    public int getMode() {
        return mode;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setFailedBytes(long failedBytes) {
        this.failedBytes = failedBytes;
    }

    public void setSkippedBytes(long skippedBytes) {
        this.skippedBytes = skippedBytes;
    }

    public static class TransferItem implements Parcelable {
        private String name;
        private long size;
        private long transferred;
        private String path;
        private int mode;

        public long getTransferred() {
            return transferred;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getPath() {
            return path;
        }

        public int getMode() {
            return mode;
        }

        public void setTransferred(long transferred) {
            this.transferred = transferred;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: mode, name, size, path,
         * transferred. Changing one order without the other would mix up the fields.
         */
        protected TransferItem(Parcel in) {
            mode = in.readInt();
            name = in.readString();
            size = in.readLong();
            path = in.readString();
            transferred = in.readLong();
        }

        /**
         * mode and transferred start at 0 until setMode or setTransferred sets them, or a
         * TransferSummary constructor applies its mode.
         */
        public TransferItem(String name, long size, String path) {
            this.name = name;
            this.size = size;
            this.path = path;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mode);
            dest.writeString(name);
            dest.writeLong(size);
            dest.writeString(path);
            dest.writeLong(transferred);
        }
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<TransferItem> CREATOR = new Parcelable.Creator<TransferItem>() {
            @Override
            public TransferItem createFromParcel(Parcel in) {
                return new TransferItem(in);
            }

            @Override
            public TransferItem[] newArray(int size) {
                return new TransferItem[size];
            }
        };
    }
}
