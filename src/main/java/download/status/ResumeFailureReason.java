package download.status;

/**
 * 枚举类ResumeFailureReason用于表示 RESUME 失败的原因
 */
public enum ResumeFailureReason {
    /**
     * 已保存的下载信息无效，无法继续。
     */
    INFO_DIRTY,


    /**
     * 文件不存在。
     */
    FILE_NOT_EXIST,

    /**
     * 输出流不支持，无法继续。
     */
    OUTPUT_STREAM_NOT_SUPPORT,


    /**
     * 响应的 ETag 已更改。
     */
    RESPONSE_ETAG_CHANGED,


    /**
     * 响应前置条件失败。
     */
    RESPONSE_PRECONDITION_FAILED,

    /**
     * 响应为 Created，且范围不是从 0 开始。
     */
    RESPONSE_CREATED_RANGE_NOT_FROM_0,


    /**
     * 响应为 Reset，且范围不是从 0 开始。
     */
    RESPONSE_RESET_RANGE_NOT_FROM_0,

    /**
     * Content-Length 已更改，无法继续。
     * */
    CONTENT_LENGTH_CHANGED,
}
