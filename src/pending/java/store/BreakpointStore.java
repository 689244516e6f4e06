package store;

import download.status.DownloadResult;

import java.io.IOException;

/**
 * 断点存储的接口抽象。
 */
public interface BreakpointStore extends DownloadStore {

    /**
     * 任务开始时调用。
     *
     * @param taskId 任务标志。
     */
    void onTaskStart(int taskId);

    /**
     * 发送各个任务块进展情况。
     *
     * @param info   断点物件。
     * @param blockIndex 断点的任务块位置。
     * @param increaseBytes  与任务块上次更新位置之间的增量偏移量。
     * @throws IOException 如果断点信息不在存储中，则会抛出该异常。
     */
    void updateOffset(BreakpointInfo info, int blockIndex, long increaseBytes)
            throws IOException;

    /**
     * 通知完成，错误和预处理的回调。
     *
     * @param id 任务标志。
     * @param status The completed status.
     * @param exception 出现错误或者警告的异常。
     */
    void onStatusChanged(int id, DownloadResult status,
                         Exception exception);

    /**
     * 标记现在这个下载任务现在是被下载的状态。
     *
     * @param id 任务标志。
     * @return 如果标记不成功返回 false。
     */
    boolean addRunning(int id);

    /**
     * 标记现在这个下载任务停止，并移出这个任务。
     *
     * @param id 任务标志。
     * @return 移出成功返回 true。
     */
    boolean removeRunning(int id);

    /**
     * 获取断点信息。
     *
     * @param id download id
     * @return info
     */
    BreakpointInfo findInfo(int id);
}
