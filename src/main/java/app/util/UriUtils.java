package app.util;

import android.net.Uri;

public class UriUtils {

    /**
     * 对 content URI 编码：最后一个冒号之前的冒号替换为 %3A，
     * 从最后一个冒号开始的部分整体用 Uri.encode 编码
     */
    public static String encodeContentUri(String uriStr) {
        String prefix = "content://";
        String rest = uriStr.replace(prefix, "");
        if (!rest.contains(":")) return uriStr; // 没有冒号，不用处理

        // 找到最后一冒号位置
        int lastColon = rest.lastIndexOf(":");
        String before = rest.substring(0, lastColon);
        String after = rest.substring(lastColon); // 从最后一个冒号开始（含冒号）

        // 最后一个冒号之前的冒号替换为 %3A
        before = before.replaceAll(":", "%3A");
        // Uri.encode also escapes the colon and slashes, e.g. ":a/b" becomes "%3Aa%2Fb".
        after = Uri.encode(after); // 其余部分整体编码

        return prefix + before + after;
    }


    /**
     * 从完整 URI 中提取父路径（保留 %3A 编码）
     */
    public static String extractParentPath(String rawUri) {
        if (rawUri == null) return null;
        // Cuts at the last encoded slash, e.g. "x%3Aa%2Fb" gives "x%3Aa"; returns null when there
        // is no "%2F".
        int slash = rawUri.lastIndexOf("%2F");
        if (slash != -1) {
            return rawUri.substring(0, slash);
        }
        return null;
    }
}
