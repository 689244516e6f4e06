/*
 * Finds the first parent directory of the selected paths that has no write access and no persisted
 * grant, and returns it or null. The primary storage path, the internal-paths flag and the
 * directory set are written into the caller's Ref holders before any early return.
 */
package fragment

import android.os.Build
import android.os.Environment
import kotlin.jvm.internal.Ref
import app.dialog.PermissionUI
import app.util.FileUtils
import app.util.FileOps
import app.util.StorageUtils

// 中间结果同时写回调用方传入的引用
internal fun findPermissionPath(fragment: CommonControlFragment, selectedPaths: MutableList<String>?, storagePath: Ref.ObjectRef<String?>, hasInternalPaths: Ref.BooleanRef, parentDirectories: Ref.ObjectRef<Set<String>?>): String? {
    storagePath.element = StorageUtils.getPrimaryStoragePath()
    // Set to the negation of fragment.allItemsStartWith for the primary storage path.
    hasInternalPaths.element = !fragment.allItemsStartWith(storagePath.element, selectedPaths)
    parentDirectories.element = fragment.toUniqueSetOf(selectedPaths)

    // 前置条件检查 1：路径类型
    if (!hasInternalPaths.element) return null
    val directories = parentDirectories.element ?: return null

    for (path in directories) {
        val primaryPath = storagePath.element
        // A directory under primary storage starts out as writable.
        var hasWritePermission = primaryPath != null && path.startsWith(primaryPath)

        if (Build.VERSION.SDK_INT < 23 && FileUtils.canWriteToDir(path)) {
            hasWritePermission = true
        }
        if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) {
            if (!path.startsWith("content://") && FileUtils.canWriteToDir(PermissionUI.normalizePath(path))) {
                hasWritePermission = true
            }
        }

        val isPersistedPath = FileOps.isPersisted(FileOps.resolvePath(path))
        if (!isPersistedPath && !hasWritePermission) {
            // Iteration order of the set decides which failing directory is returned.
            return path
        }
    }

    // Null means every directory was writable or persisted.
    return null
}
