package filemanger.manager.iostudio.manager.operations;

import android.accounts.Account;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.CloudFile;
import app.model.FileItem;

import app.util.DlgUtils;
import app.util.FileUtil;
import app.util.FileUtils;
import app.util.NetworkUtils;

import kotlin.text.StringsKt;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import kotlin.Pair;
import kotlin.Triple;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import lan.LanConnection;
import lan.LanEndpoint;
import lan.LanRegistry;

import task.SubTask;
import task.Task;

public abstract class FileTask implements Task {

    private final String taskId;  // 任务id
    private long totalSize;  // 任务大小
    /**
     * Used by nextItem together with index: while the cursor is past the list but still below this
     * count, nextItem returns null without marking the task completed.
     */
    private int completedCount;
    private List<? extends SubTask> items; // 子任务
    private List<FileItem> paths; // 文件路径
    private TaskListener.TaskError error; // 任务错误类型
    /**
     * nextItem never advances this value; only setIndex changes it.
     */
    private int index; // 当前执行的子任务索引
    private long startTime;
    /**
     * Formats elapsed milliseconds as H:mm:ss. The constructor sets UTC so that a duration
     * formatted as a date is not shifted by the device's offset.
     */
    private final SimpleDateFormat timeFormat;
    private final int type;  // 任务类型
    private long duration;
    private TaskState state;   // 任务状态

    public FileTask(String id, int type) {
        this.state = TaskState.IDLE;

        // H is hour of day, so durations print correctly only below 24 hours: 3,725,000 ms gives
        // 1:02:05, but 90,000,000 ms (25 h) gives 1:00:00.
        SimpleDateFormat f = new SimpleDateFormat("H:mm:ss",
                MyApplication.helper.getInstance().getLocale());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat = f;

        this.taskId = id;
        this.type = type;
    }

    /**
     * isCanceled and isFailed test CANCELED and ERROR. nextItem moves to COMPLETED only when the
     * state is neither of these.
     */
    public enum TaskState {
        IDLE,
        PROGRESSING,
        CANCELED,
        COMPLETED,
        ERROR
    }

    protected final void setTotalSize(long totalBytes) {
        this.totalSize = totalBytes;
    }

    public final void setError(TaskListener.TaskError error) {
        this.error = error;
    }

    public final void setItems(List<? extends SubTask> items) {
        this.items = items;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setState(TaskState taskState) {
        this.state = taskState;
    }

    public final void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public abstract void bindHeaderViews(TextView srcname, TextView tgtname,
                                         TextView srcinfo, TextView tgtinfo,
                                         TextView mime, TextView devInfo);

    public abstract void bindProgressView(ProgressBar progress, TextView percent);

    public abstract void bindFooterViews(TextView speed, TextView timeRemain);

    /**
     * Creates the list on first use, so getPaths returns null until a path is added. Duplicate
     * paths are kept.
     */
    protected final void addPath(FileItem path) {
        if (this.paths == null) {
            this.paths = new ArrayList<>();
        }
        List<FileItem> list = this.paths;
        if (list != null) {
            list.add(path);
        }
    }

    public final int getIndex() {
        return this.index;
    }

    public final long getTotalSize() {
        return this.totalSize;
    }

    // 返回当前索引的子任务；索引越界且未取消、未失败时将任务标记为完成
    public final SubTask nextItem() {
        // Reading the item does not move the cursor; the caller steps forward with setIndex.
        int i = this.index;
        List<? extends SubTask> list = this.items;
        // No sub-tasks set yet: returns null and leaves the state untouched.
        if (list == null) {
            return null;
        }
        if (i < list.size()) {
            return list.get(i);
        }
        // Example: with 3 items, index 3 and completedCount 0, the index is past the list and not
        // below the count, so the state becomes COMPLETED unless it is CANCELED or ERROR. With
        // completedCount 5, the same call returns null and leaves the state unchanged.
        if (i < this.completedCount) {
            return null;
        }
        if (!isCanceled() && !isFailed()) {
            this.state = TaskState.COMPLETED;
        }
        return null;
    }

    public abstract String getTitle();

    public final TaskListener.TaskError getError() {
        return this.error;
    }

    public final List<FileItem> getPaths() {
        return this.paths;
    }

    protected final SimpleDateFormat getTimeFormat() {
        return this.timeFormat;
    }

    public final String getTaskId() {
        return this.taskId;
    }

    /**
     * Returns the stored list itself, cast to List<SubTask>.
     */
    public final List<SubTask> getItems() {
        return (List<SubTask>) this.items;
    }

    public abstract Pair<Long, Long> getProgress();

    public final long getStartTime() {
        return this.startTime;
    }

    public final TaskState getState() {
        return this.state;
    }

    // 将目标路径转换为用于显示的路径（安全文件夹、云端、SMB、content:// 等）
    protected final String resolveDisplayPath(String destination, boolean showNameOnly) {
        boolean nameOnly;
        String fileStatePath;
        String path;

        String safeFolderPath = FileUtil.safeFolderDir;
        String mainDir = "*";
        // This branch is checked first, so a safe-folder destination always shows the fixed string
        // R.string.rn, whatever showNameOnly is. On the way it creates the folder and its .nomedia
        // marker if they are missing; a failure to create the marker is only printed.
        if (StringsKt.startsWith(destination, safeFolderPath, false)) {
            File dir = new File(safeFolderPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File nomedia = new File(dir, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return  DlgUtils.INSTANCE.getStringRes(R.string.rn);
        }
        if (StringsKt.contains(destination, mainDir, false)) {
            Triple accountAndDir = CloudFile.companion.splitCloudPath(destination);
            if ((accountAndDir != null ? (Account) accountAndDir.getFirst() : null) == null) {
                return destination;
            }
            Account account = (Account) accountAndDir.getFirst();
            String fileStatePath2 = "cloud://" + account.name + (String) accountAndDir.getThird();
            if (!showNameOnly) {
                return fileStatePath2;
            }
            nameOnly = FileUtils.getDirNameWithoutSlash((String) accountAndDir.getThird()).length() == 0;
            if (!nameOnly) {
                fileStatePath = FileUtils.getDirNameWithoutSlash(fileStatePath2);
            } else {
                fileStatePath = "cloud://" + account.name + "/";
            }
            return fileStatePath;
        }
        if (NetworkUtils.isSmbOrFtpPath(destination)) {
            Pair<String, String> parts = LanConnection.parsePath(destination);
            if (parts == null) {
                return null;
            }
            String baseUrl = parts.getFirst();
            String child = parts.getSecond();
            LanEndpoint file = LanRegistry.findEndpoint(baseUrl);
            if (!(file instanceof LanConnection)) {
                return null;
            }
            LanConnection smbServerFile = (LanConnection) file;
            String path2 = "smb://" + smbServerFile.getConfig().getHost() + ":" + smbServerFile.getConfig().getPort() + child;
            if (!showNameOnly) {
                return path2;
            }
            nameOnly = FileUtils.getDirNameWithoutSlash(child).length() == 0;
            if (!nameOnly) {
                path = FileUtils.getDirNameWithoutSlash(path2);
            } else {
                path = "smb://" + smbServerFile.getConfig().getHost() + ":" + smbServerFile.getConfig().getPort() + "/";
            }
            return path;
        }
        // Scoped-storage document URIs are mapped to a file path. Other content URIs go through
        // resolveUsbPath, and a bare Usb: name is shown as Usb:/.
        if (StringsKt.startsWith(destination, "content://", false)) {
            boolean scopedStorage = FileUtil.isScopedStorageUri(destination);
            if (scopedStorage) {
                String dstPath = FileUtil.getPathFromDocumentUri(destination);
                return showNameOnly ? FileUtils.getDirNameWithoutSlash(dstPath) : dstPath;
            }
            String dstPath2 = FileUtils.resolveUsbPath(destination);
            if (showNameOnly) {
                dstPath2 = FileUtils.getDirNameWithoutSlash(dstPath2);
                if ("Usb:".equals(dstPath2)) {
                    dstPath2 = "Usb:/";
                }
            }
            return dstPath2;
        }
        // Any other path is returned as it is, or passed through getDirNameWithoutSlash when
        // showNameOnly is set.
        return showNameOnly ? FileUtils.getDirNameWithoutSlash(destination) : destination;
    }

    // 带默认参数的调用入口，未指定时 showNameOnly 为 false
    public static String resolveDisplayPathDefault(FileTask task, String destination, boolean showNameOnly, int defaultMask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTargetWithDestination");
        }
        if ((defaultMask & 2) != 0) {
            showNameOnly = false;
        }
        return task.resolveDisplayPath(destination, showNameOnly);
    }

    public abstract String getSourcePath();

    public final int getCompletedCount() {
        return this.completedCount;
    }

    public final long getDuration() {
        return this.duration;
    }

    public abstract void execute();

    // 逐项执行子任务（TaskService 在 IO 线程调用 run）
    protected abstract void runTask();

    /**
     * Declared final so that every subclass's work enters through runTask.
     */
    @Override
    public final void run() {
        runTask();
    }

    // 任务就绪后的收尾：事件、提示
    public abstract void onFinish();

    // 出错时由进度对话框交给任务处理
    public abstract void onRetry(TaskDialog dialog);

    public final boolean isCanceled() {
        return this.state == TaskState.CANCELED;
    }

    public final boolean isFailed() {
        return this.state == TaskState.ERROR;
    }

    /**
     * The base returns false; subclasses that support pausing override it.
     */
    public boolean isPausable() {
        return false;
    }

    protected final void setIndex(int i) {
        this.index = i;
    }
}
