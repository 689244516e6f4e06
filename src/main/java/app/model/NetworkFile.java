/*
 * Adapts a FileNode on a LAN file system to FileItem; every operation goes through the node's
 * FileSystem using the node's name, which holds the full relative path. Node fields carry file
 * facts under other names: checked marks a directory, size holds the modified time and
 * lastModified the length. The file info's highlighted and selected flags answer canWrite and
 * canRead. Companion.fromPath parses a LAN URL, finds the registered connection and, off the main
 * thread, fills the node from getFileInfo. On the main thread neither fromPath nor getParentFile
 * queries the file system.
 */
package app.model;

import android.os.Looper;

import app.util.FileUtils;


import lan.LanConnection;
import lan.LanEndpoint;
import lan.LanRegistry;

import filesystem.FileException;
import filesystem.FileInfo;
import filesystem.FileNode;
import filesystem.FileSystem;

import kotlin.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class NetworkFile implements FileItem {

    /**
     * The node's name is the relative path on the remote file system; getName trims it to the last
     * segment.
     */
    private final FileNode lanFile;

    public NetworkFile(FileNode lanFile) {
        this.lanFile = lanFile;
    }

    @Override
    public boolean canWrite() {
        // Any lookup failure gives null info and so false; canRead behaves the same way.
        FileInfo fileInfo = findFileInfo(getPath());
        Boolean isWritable = fileInfo != null ? fileInfo.isHighlighted() : null;
        return isWritable != null ? isWritable : false;
    }

    @Override
    public FileItem getParentFile() {
        // When getParent is null there is no parent item. Otherwise the parent is built as a
        // checked, that is directory, node with zero length.
        if (getParent() == null)
            return null;
        FileNode fileNode = new FileNode(lanFile.getFileSystem(), getParent());
        fileNode.setChecked(true);
        fileNode.setLastModified(0L);
        // On the main thread no file-system query is made, and the node gets a name derived from
        // the parent path instead of from file info.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fileNode.setMimeType(FileUtils.getDirNameWithoutSlash(getParent()));
            return new NetworkFile(fileNode);
        }
        // Off the main thread, the parent's info supplies its name and, in size, its modified
        // time. Missing info gives null.
        FileInfo fileInfo = findFileInfo(getParent());
        if (fileInfo != null) {
            fileNode.setMimeType(fileInfo.getName());
            fileNode.setSize(fileInfo.getLastModified());
            return new NetworkFile(fileNode);
        }
        return null;
    }

    /**
     * An IOException is printed and gives null, so callers treat null as unknown or missing.
     */
    public FileInfo findFileInfo(String path) {
        FileInfo fileInfo = null;
        try {
            fileInfo = lanFile.getFileSystem().getFileInfo(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileInfo;
    }

    private String pathOverride;

    public String getPathOverride() {
        return pathOverride;
    }

    @Override
    public boolean delete() {
        try {
            // Deletes by relative path and passes whether the node is a directory; an IOException
            // gives false.
            return lanFile.getFileSystem().deleteFile(lanFile.getName(), isDirectory());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public FileNode getLanFile() {
        return lanFile;
    }

    @Override
    public String getAbsolutePath2() {
        // A node without a path gives an empty string rather than null.
        return lanFile.getPath() == null ? "" : lanFile.getPath();
    }

    /**
     * The entry is created in the parent directory. The second argument of createFile is false for
     * a directory and true for a file, as createNewFile shows. A null name falls back to the last
     * segment of this item's path, so '/a/b' gives 'b'.
     */
    public boolean createDirectory(String name) throws FileException {
        String parent = getParent();
        if (parent != null) {
            return lanFile.getFileSystem().createFile(parent,
                    false,
                    name == null ? com.blankj.utilcode.util.FileUtils.getFileName(getPath()) : name);
        }
        return false;
    }

    @Override
    public FileItem[] listFiles() {
        if (isDirectory()) {
            try {
                // A non-directory or a failed listing returns null here, not an empty array.
                List<FileNode> fileNodes = lanFile.getFileSystem().listFiles2(getPath());
                List<FileItem> items = new ArrayList<>(fileNodes.size());
                for (FileNode node : fileNodes) {
                    items.add(new NetworkFile(node));
                }
                return items.toArray(new FileItem[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setPathOverride(String str) {
        pathOverride = str;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public long lastModified() {
        // The node's size holds the modified time, as fromPath and getParentFile store it.
        return lanFile.getSize();
    }

    @Override
    public OutputStream openOutputStream2() {
        return lanFile.getFileSystem().openOutputStream(getPath());
    }

    @Override
    public String getName() {
        return com.blankj.utilcode.util.FileUtils.getFileName(lanFile.getName());
    }

    @Override
    public String getParent() {
        return FileUtils.getDirNameWithoutSlash(getPath());
    }

    @Override
    public String getPath() {
        return lanFile.getName();
    }

    @Override
    public InputStream openInputStream2() throws FileException {
        return lanFile.getFileSystem().openInputStream(getPath());
    }

    @Override
    public boolean isDirectory() {
        // The checked flag marks a directory. fromPath copies it from the file info, and
        // getParentFile sets it on parents.
        return lanFile.isChecked();
    }

    @Override
    public long length() {
        // The node keeps the length under lastModified (listFiles2 and fromPath set it there).
        return lanFile.getLastModified();
    }

    @Override
    public boolean exists() {
        try {
            return lanFile.getFileSystem().exists(lanFile.getName());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean createNewFile(String name) throws FileException {
        // Same call as createDirectory, but with true, so a file is created in the parent
        // directory.
        String parent = getParent();
        if (parent != null) {
            return lanFile.getFileSystem().createFile(parent,
                    true,
                    name == null ? com.blankj.utilcode.util.FileUtils.getFileName(getPath()) : name);
        }
        return false;
    }

    @Override
    public File toJavaFile() {
        return null;
    }

    @Override
    public boolean mkdirs(String name) throws FileException {
        String parent = getParent();
        if (parent != null) {
            return lanFile.getFileSystem().createFile(parent,
                    false,
                    name == null ? com.blankj.utilcode.util.FileUtils.getFileName(getPath()) : name);
        }
        return false;
    }

    @Override
    public boolean canRead() {
        FileInfo fileInfo = findFileInfo(getPath());
        Boolean isReadable = fileInfo != null ? fileInfo.isSelected() : null;
        return isReadable != null ? isReadable : false;
    }

    @Override
    public boolean renameTo(FileItem destination) {
        try {
            // Only another LAN item can be a target, and its path becomes the new name on this
            // node's file system. Any other destination, or an IOException, gives false.
            if (!(destination instanceof NetworkFile)) {
                return false;
            }
            NetworkFile baseFile = (NetworkFile) destination;
            FileSystem fileSystem = lanFile.getFileSystem();
            return fileSystem.renameFile(lanFile.getName(),
                    baseFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final Companion companion = new Companion();

    public static final class Companion {

        public final NetworkFile fromPath(String fullPath) {
            // parseUrl yields the host address and the relative path, or null for a URL it cannot
            // parse.
            Pair<String, String> result = LanConnection.companion.parseUrl(fullPath);
            if (result == null)
                return null;

            String ip = result.getFirst();
            String relativePath = result.getSecond();
            final LanEndpoint endpoint = LanRegistry.INSTANCE.findEndpoint(ip);
            // Only endpoints registered as LanConnection provide a file system; any other
            // endpoint, or none, gives null.
            if (endpoint instanceof LanConnection) {
                FileNode lanFile = new FileNode(((LanConnection) endpoint).getFileSystem(), relativePath);
                NetworkFile networkFile = new NetworkFile(lanFile);
                // On the main thread the node is returned without the file-info fields. Elsewhere,
                // exists() and getFileInfo fill them in.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    if (networkFile.exists()) {
                        FileInfo fileInfo = networkFile.findFileInfo(relativePath);
                        if (fileInfo != null) {
                            lanFile.setMimeType(fileInfo.getName());
                            // The info's modified time goes into size and its length into
                            // lastModified, which matches what lastModified() and length() read.
                            lanFile.setChecked(fileInfo.isDirectory());
                            lanFile.setSize(fileInfo.getLastModified());
                            lanFile.setLastModified(fileInfo.getSize());
                        }
                    }
                }
                return networkFile;
            }
            return null;
        }

        private Companion() {
        }

    }
}
