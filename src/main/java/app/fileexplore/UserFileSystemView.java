/*
 * Confines one FTP user's view of files to their home directory. The current directory starts at
 * home and changes only through changeWorkingDirectory, which resolves its argument with getFile.
 * getFile resolves relative paths against the current directory, normalizes dot segments and
 * returns home for anything that lands outside it.
 */
package app.fileexplore;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.User;

public final class UserFileSystemView implements FileSystemView {
    private final User user;
    private final FileWrapperEntry homeDir;
    private FileWrapperEntry currentDir;

    public UserFileSystemView(User user) {
        this.user = user;
        String home = user.getHomeDirectory();
        this.homeDir = new FileWrapperEntry(home, user);
        this.currentDir = this.homeDir;
    }

    @Override
    public boolean changeWorkingDirectory(String directoryString) {
        FileWrapperEntry file = this.getFile(directoryString);
        if (!file.isDirectory()) {
            // A path outside home resolves to home itself, so a cd out of bounds lands in home
            // instead of failing, provided home is a directory.
            return false;
        }
        this.currentDir = file;
        return true;
    }

    @Override
    public FileWrapperEntry getFile(String fileString) {
        if (!StringsKt.startsWith(fileString, "/", false)) {
            // Only the exact string "./" takes this shortcut; "." is appended to the current
            // directory and removed later by normalizePath.
            if ("./".equals(fileString)) {
                return this.currentDir;
            }
            String dir = this.currentDir.getAbsolutePath();
            if (StringsKt.endsWith(dir, "/", false)) {
                fileString = dir + fileString;
            } else {
                fileString = dir + '/' + fileString;
            }
        }
        String basePath = normalizePath(this.homeDir.getPhysicalFile().getAbsolutePath2());
        String filePath = normalizePath(fileString);
        // The trailing slash stops sibling names from matching: with home /data/a, the path
        // /data/ab fails the prefix /data/a/ and falls back to home.
        String basePrefix = basePath.endsWith("/") ? basePath : basePath + '/';
        boolean inside = filePath.equals(basePath) || filePath.startsWith(basePrefix);
        // Paths outside the home directory fall back to the home directory
        return !inside ? this.homeDir : new FileWrapperEntry(filePath, this.user);
    }

    /**
     * Rebuilds an absolute path from its segments, dropping empty and "." parts and letting ".."
     * pop one segment but never go above root; "/a/./b/../c" gives "/a/c" and "/.." gives "/".
     */
    private static String normalizePath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    @Override
    public FileWrapperEntry getHomeDirectory() {
        return this.homeDir;
    }

    // Streams open at any offset (FileWrapperEntry), so REST is allowed.
    @Override
    public boolean isRandomAccessible() {
        return true;
    }

    @Override
    public void dispose() {
    }

    @Override
    public FileWrapperEntry getWorkingDirectory() {
        return this.currentDir;
    }
}
