/*
 * Maps a file path to a numeric media category and compares two paths by category, with every test
 * delegated to FileUtil's isVideo, isAudio, isImage and isNotMedia checks.
 */
package app.util;

/**
 * 统一文件类型判断工具类
 */
public class FileTypeUtils {

    /**
     * 获取文件类型编码
     * @return 1=视频, 2=音频, 3=图片, 9=其他
     */
    public static Integer getFileTypeCode(String filePath) {
        // Checks run in the order video, audio, image, so a path matching several of them gets the
        // earliest matching category's code.
        if (FileUtil.isVideo(filePath)) {
            return 1;
        } else if (FileUtil.isAudio(filePath)) {
            return 2;
        } else if (FileUtil.isImage(filePath)) {
            return 3;
        } else {
            return 9;
        }
    }

    /**
     * 判断两个文件是否属于同一类型
     */
    public static boolean isSameFileType(String filePath1, String filePath2) {
        return (FileUtil.isVideo(filePath1) && FileUtil.isVideo(filePath2)) ||
               (FileUtil.isAudio(filePath1) && FileUtil.isAudio(filePath2)) ||
               (FileUtil.isImage(filePath1) && FileUtil.isImage(filePath2)) ||
               (FileUtil.isNotMedia(filePath1) && FileUtil.isNotMedia(filePath2));
    }
}
