/*
 * Groups a list of parcelable subtasks under one task id. The constructor stamps every subtask
 * with that id and sums their sizes into totalSize once. The byte counters, speed and paused flag
 * are plain fields that outside code sets and reads; nothing here recomputes them from the
 * subtasks. SubTask writes and reads its fields through a Parcel in one fixed order, so it can
 * cross process or component boundaries.
 */
package filemanger.manager.iostudio.manager.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DownloadTask {
    private int taskId;
    private List<SubTask> subTasks;
    private long totalSize;
    private long downloadedBytes;
    private long completedBytes;
    private long speedBytes;
    public String url;



    /**
     * The list is stored as given, and propagateTaskId runs only here. Subtasks added to the list
     * later are neither stamped nor counted in totalSize.
     */
    public DownloadTask(int taskId,List<SubTask> subTasks) {
        this.taskId = taskId;
        this.subTasks = subTasks;
        propagateTaskId(taskId);
    }

    /**
     * Every subtask's index is overwritten with the task id, not its position in the list. For
     * subtasks of sizes 100 and 250, totalSize becomes 350. A null list leaves totalSize at 0.
     */
    private void propagateTaskId(int taskId) {
        if (subTasks != null) {
            for (SubTask subTask : subTasks) {
                subTask.setIndex(taskId);
                totalSize += subTask.size;
            }
        }
    }



    public long getCompletedBytes() {
        return completedBytes;
    }

    public void setCompletedBytes(long completedBytes) {
        this.completedBytes = completedBytes;
    }

    private boolean paused = false;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public long getSpeedBytes() {
        return speedBytes;
    }

    public void setSpeedBytes(long speedBytes) {
        this.speedBytes = speedBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public List<SubTask> getSubTasks() {
        return subTasks;
    }

    public int getTaskId() {
        return taskId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public static class SubTask implements Parcelable {
        private String name;
        private long size;
        private String savePath;
        private int index;


        private long progress;

        public long getProgress() {
            return progress;
        }

        /**
         * Reads in the exact order writeToParcel writes: index, name, size, savePath, progress.
         * Changing either side alone would shift every later field.
         */
        protected SubTask(Parcel in) {
            index = in.readInt();
            name = in.readString();
            size = in.readLong();
            savePath = in.readString();
            progress = in.readLong();
        }

        public static final Creator<SubTask> CREATOR = new Creator<SubTask>() {
            @Override
            public SubTask createFromParcel(Parcel in) {
                return new SubTask(in);
            }

            @Override
            public SubTask[] newArray(int size) {
                return new SubTask[size];
            }
        };

        /**
         * index and progress start at 0 until setIndex or setProgress is called.
         */
        public SubTask(String name, long size, String savePath) {
            this.name = name;
            this.size = size;
            this.savePath = savePath;

        }

        public void setIndex(int index) {
            this.index = index;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public String getSavePath() {
            return savePath;
        }


        public int getIndex() {
            return index;
        }

        /**
         * The write order must stay in step with the Parcel constructor above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(name);
            dest.writeLong(size);
            dest.writeString(savePath);
            dest.writeLong(progress);
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
