package download.status;

/**
 * 下载任务结果状态
 * 该枚举类定义了下载任务可能的完成状态，用于表示下载操作的最终结果
 * */
public enum DownloadResult {
    /**
     * 下载任务已完成
     * */
    COMPLETED,

    /**
     * 下载任务发生错误
     * */
    ERROR,

    /**
     * 下载任务已取消
     * */
    CANCELED,

    /**
     * 文件忙
     * */
    FILE_BUSY,

    /**
     * 同一任务忙
     * */
    SAME_TASK_BUSY,

    /**
     * 预分配失败
     */
    PRE_ALLOCATE_FAILED,
}
