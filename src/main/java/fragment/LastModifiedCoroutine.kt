/*
 * Passes through File.lastModified, which yields 0 when the file is missing or unreadable.
 */
package fragment

import java.io.File

/**
 * 读取文件的最后修改时间
 */
internal fun lastModified(file: File): Long {
  return file.lastModified()
}
