/*
 * Adapts a java.io.File to FileItem and forwards most calls directly to the wrapped File. Streams
 * use NIO on API 26 and later and the classic file streams below that. Writes outside writable or
 * primary storage go through a storage-access tree URI. Identity is the File's own, so
 * getAbsolutePath2 is its absolute path.
 */
package app.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.util.FileOps;
import app.util.StorageUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class LocalFile implements FileItem {

    private final File file;

    public LocalFile(File file) {
        this.file = file;
    }

    public LocalFile(String path) {
        // Null is mapped to a null File here because the File constructor throws on a null String.
        this(path == null ? null : new File(path));
    }

    @Override
    public boolean canWrite() {
        boolean canWrite = file.canWrite();
        // A true result from File.canWrite is returned as is. When it is false and the path lies
        // outside primary storage, the answer is whether external storage is in the MEDIA_MOUNTED
        // state.
        if (!canWrite && !getAbsolutePath2().startsWith(StorageUtils.getPrimaryStoragePath())) {
            // 不在主存储上时以外部存储的挂载状态为准
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return canWrite;
    }

    @Override
    public FileItem getParentFile() {
        File parent = file.getParentFile();
        // File.getParentFile is null for a root or for a bare name without a separator, and that
        // null is returned unwrapped.
        return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public String getAbsolutePath2() {
        return file.getAbsolutePath();
    }

    @Override
    public FileItem[] listFiles() {
        // File.listFiles gives null when this is not a directory or cannot be read, and that null
        // is passed on. Otherwise each entry is wrapped in the same order.
        File[] files = file.listFiles();
        if (files != null) {
            FileItem[] items = new FileItem[files.length];
            int i = 0;
            for (File f : files) {
                items[i++] = new LocalFile(f);
            }
            return items;
        }
        return null;
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Writable and primary paths are opened directly, through NIO on API 26 and later. Other
     * paths need a tree URI granted through the storage access framework. Without one, a
     * SecurityException is thrown rather than an IOException.
     */
    @Override
    public OutputStream openOutputStream2() throws IOException {
        if (StorageUtils.isWritablePath(getAbsolutePath2()) || StorageUtils.isPrimaryPath(getAbsolutePath2())) {
            // Passing either check lets the path be opened directly. Otherwise a tree URI covering
            // the path is looked up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return Files.newOutputStream(file.toPath());
            else {
                return new FileOutputStream(file);
            }
        } else {
            Uri uri = FileOps.findTreeUri(getAbsolutePath2());
            if (uri != null) {
                ContentResolver contentResolver = MyApplication.requireApp().getContentResolver();
                return contentResolver.openOutputStream(uri);
            } else {
                throw new SecurityException();
            }
        }
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getParent() {
        return file.getParent();
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public InputStream openInputStream2() throws IOException {
        // java.nio.file is available from API 26, so Files.newInputStream is used there; older
        // versions fall back to FileInputStream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return Files.newInputStream(file.toPath());
        else {
            return new FileInputStream(file);
        }
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean createNewFile(String name) throws IOException {
        return file.createNewFile();
    }

    @Override
    public File toJavaFile() {
        return file;
    }

    @Override
    public boolean mkdirs(String name) {
        return file.mkdirs();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean renameTo(FileItem destination) {
        // Moves to the destination's local File, so the destination must return a non-null
        // toJavaFile(), as a LocalFile does.
        return file.renameTo(destination.toJavaFile());
    }
}
