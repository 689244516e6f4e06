/*
 * Renames a file item to another item's path and reports whether any rename route worked.
 */
package fragment;

import android.net.Uri;

import app.model.FileItem;
import app.model.LocalFile;
import app.util.FileOps;

import java.io.File;

import org.json.JSONException;

public class RenameChecker {
    public boolean canRenameTo(FileItem fileItem, FileItem item2) throws JSONException {
        boolean success = true;
        if (fileItem.getAbsolutePath2().equalsIgnoreCase(item2.getAbsolutePath2())) {
            // A name that differs only in case is renamed through a temporary name.
            FileItem temp = new LocalFile(new File(fileItem.getParent(), fileItem.getName() + "-temp"));
            // Each route needs both of its renames to succeed. The FileOps route is tried only
            // when the item route returns false.
            success = (fileItem.renameTo(temp) && temp.renameTo(item2))
                    || (FileOps.renameFile(fileItem.toJavaFile(), temp.getName())
                    && FileOps.renameFile(temp.toJavaFile(), item2.getName()));
        } else if (!fileItem.renameTo(item2) &&
                !(fileItem.getAbsolutePath2().startsWith("content://") ?
                        FileOps.renameUri(Uri.parse(fileItem.getAbsolutePath2()), item2.getName())
                        : FileOps.renameFile(fileItem.toJavaFile(), item2.getName())))
            success = false;

        return success;
    }
}
