/*
 * Receives 7-Zip-JBinding extraction callbacks, writes each archive item to a file under destDir,
 * and reports progress and the final result to a Handler as Messages carrying ArchiveExtractor
 * codes. The library calls setTotal, then getStream for each item; that item's ExtractOutStream
 * receives data chunks through write and places each one at the offset kept for its archive path
 * in entries. The first chunk of a path checks the selection in settings, resolves and creates the
 * target through settings and the shared renames map, and makes sure the target stays inside
 * destDir. Files on a removable volume below Android 11 are written through a content Uri, and all
 * others with RandomAccessFile. setCompleted sends the success or cancel message once the reported
 * count reaches the total.
 */
package archive;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import app.archive.ArchiveEntry;
import app.storage.DiskInfo;
import app.util.FileOps;
import app.util.StorageUtils;

import analytics2.Analytics;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;

public class ExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
    /**
     * Set by setTotal and compared with the count in setCompleted to detect the end.
     */
    private long totalSize;
    private final Handler handler;
    private final IInArchive archive;
    private final String destDir;
    private final String rootDir;
    // Counts write calls; only tracked when a password is set
    private Integer progress;
    private final ArchiveExtractor settings;
    /**
     * completed records that setCompleted has sent the result, and finishing does the same for
     * finish, so each of the two paths sends at most one result.
     */
    private boolean completed;
    private boolean finishing;
    /**
     * Maps an archive path to its target and write offset; only file items are stored, and only
     * after their first chunk has been written.
     */
    private final HashMap<String, ExtractEntry> entries;
    /**
     * Becomes true only when mkdirs creates the first-level directory of a nested path; until then
     * each new item tries again.
     */
    private boolean createdRoot = false;
    /**
     * The same map is passed to every resolveTargetFile call during this extraction.
     */
    private final Map<String, String> renames;

    static class ExtractEntry {
        /**
         * offset counts the bytes already written to file, so each new chunk goes directly after
         * them.
         */
        long offset;
        File file;

        ExtractEntry() {
        }
    }

    public ExtractCallback(Handler handler, IInArchive archive, String destDir, ArchiveExtractor settings) {
        this.handler = handler;
        this.archive = archive;
        this.destDir = destDir;
        this.entries = new HashMap<>();
        this.renames = new HashMap<>();
        // Worked out once; it is null when destDir is not on a removable volume, and then
        // document-provider writes are never used.
        this.rootDir = findRootFor(destDir);
        this.settings = settings;
        if (settings.getPassword() != null) {
            this.progress = 0;
        }
    }

    // Returns the path of the removable volume holding the given path, or null
    private String findRootFor(String path) {
        List<DiskInfo> storageVolumes = StorageUtils.getStorageVolumes();
        if (storageVolumes != null) {
            for (DiskInfo diskInfo : storageVolumes) {
                if (diskInfo.isRemovable() && path.startsWith(diskInfo.getPath())) {
                    return diskInfo.getPath();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * One stream per item index, made by getStream; the item's path and folder flag are read from
     * the archive again on every chunk.
     */
    class ExtractOutStream implements ISequentialOutStream {
        int index;
        ExtractAskMode askMode;

        public ExtractOutStream(int index, ExtractAskMode askMode) {
            this.index = index;
            this.askMode = askMode;
        }

        /**
         * Handles one chunk of the item: the first chunk of a path sets up its target and writes
         * at offset 0, and later chunks append through the stored ExtractEntry.
         */
        private void writeEntry(byte[] data) throws IOException, SevenZipException {
            String path = (String) ExtractCallback.this.archive.getProperty(this.index, PropID.PATH);
            final boolean isFolder = ((Boolean) ExtractCallback.this.archive.getProperty(this.index, PropID.IS_FOLDER)).booleanValue();
            if (ExtractCallback.this.entries.containsKey(path)) {
                ExtractEntry extractEntry = (ExtractEntry) ExtractCallback.this.entries.get(path);
                    if (extractEntry == null) return;
                    File file;
                    if (extractEntry.file == null) {
                        // If no target was stored, destDir plus the raw archive path is used.
                        file = new File(ExtractCallback.this.destDir + "/" + path);
                    } else {
                        file = extractEntry.file;
                    }
                if (!isInsideDest(file)) {
                    return;
                }
                if (needsScopedAccess(file)) {
                    writeToUri(extractEntry, FileOps.findDocumentUri(file), data);
                } else {
                    writeToFile(extractEntry, data);
                }
            } else {
                // First chunk of a path: when a selection list exists, the path must match at
                // least one selected entry through matchesSelection, or the chunk is dropped;
                // since nothing is stored, later chunks of that path are tested again.
                List<String> selectedNames = ExtractCallback.this.settings.getSelectedNames();
                if (selectedNames != null) {
                    boolean matched = false;
                    Iterator<String> it = selectedNames.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        ArchiveEntry entry = ArchiveEntry.factory.parseArchivePath(it.next());
                        if (entry != null) {
                            String entryName = entry.getEntryName();
                            if (entryName == null || !ExtractCallback.this.settings.matchesSelection(path, entryName)) {
                            } else {
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (!matched) {
                    return;
                    }
                }
                // For a nested path such as "docs/a.txt", parts[0] gives "/docs", which is
                // resolved as a folder and created before the item; this step is skipped when
                // getSanitizeNames() is true.
                String[] parts = path.split("/");
                if (parts.length > 1 && !ExtractCallback.this.createdRoot && !ExtractCallback.this.settings.getSanitizeNames()) {
                    String first = parts[0];
                    if (!first.startsWith("/")) {
                        first = "/" + first;
                    }
                    String rootName = first.endsWith("/") ? first.substring(0, first.length() - 1) : first;
                    File rootFile = ExtractCallback.this.settings.resolveTargetFile(ExtractCallback.this.destDir, rootName, true, ExtractCallback.this.renames);
                    if (isInsideDest(rootFile) && !rootFile.exists() && rootFile.mkdirs()) {
                    ExtractCallback.this.createdRoot = true;
                    }
                }
                // Rewritten with one leading slash and no trailing one before resolving, e.g.
                // "docs/sub/" becomes "/docs/sub".
                String relative = path;
                if (!relative.startsWith("/")) {
                    relative = "/" + path;
                }
                if (relative.endsWith("/")) {
                relative = relative.substring(0, relative.length() - 1);
                }
                File target = ExtractCallback.this.settings.resolveTargetFile(ExtractCallback.this.destDir, relative, isFolder, ExtractCallback.this.renames);
                // A target that resolves outside destDir gets no output at all.
                if (!isInsideDest(target)) {
                    return;
                }
                ExtractEntry newEntry = new ExtractEntry();
                newEntry.file = target;
                    // A missing folder is created, and addCreatedPath records it only if creation
                    // succeeded; folders are not added to entries.
                    if (isFolder) {
                        if (!target.exists()) {
                            if (needsScopedAccess(target)) {
                                if (FileOps.getOrCreateDocument(target, false) != null) {
                                    ExtractCallback.this.settings.addCreatedPath(target.getAbsolutePath());
                                }
                            } else if (target.mkdirs()) {
                                ExtractCallback.this.settings.addCreatedPath(target.getAbsolutePath());
                            }
                        }
                    }else {
                    // For a file, the parent directory is made first, then the file is created or
                    // its existing document is found, and the first chunk is written at offset 0.
                    File parentFile = target.getParentFile();
                    if (!parentFile.exists()) {
                        if (needsScopedAccess(parentFile)) {
                            FileOps.getOrCreateDocument(parentFile, false);
                        } else {
                            parentFile.mkdirs();
                        }
                    }
                        if (needsScopedAccess(target)) {
                            Uri uri;
                            if (!target.exists()) {
                                uri = FileOps.getOrCreateDocument(target, true);
                            } else {
                                uri = FileOps.findDocumentUri(target);
                            }
                        writeToUri(newEntry, uri, data);
                    } else {
                        if (!target.exists()) {
                            target.createNewFile();
                        }
                        writeToFile(newEntry, data);
                    }
                // Stored only for files, after the first write, so later chunks of this path take
                // the branch above.
                ExtractCallback.this.entries.put(path, newEntry);
                }
                // Records the top-level item under destDir: with destDir "/sdcard/out" and target
                // "/sdcard/out/docs/a.txt", the text after "/sdcard/out/" is "docs/a.txt", which
                // is cut at the first slash to "docs", and "/sdcard/out/docs" is passed to
                // addCreatedPath.
                String topName = target.getAbsolutePath().substring(ExtractCallback.this.destDir.length() + (ExtractCallback.this.destDir.endsWith("/") ? 0 : 1));
                if (topName.contains("/")) {
                topName = topName.substring(0, topName.indexOf("/"));
                }
                ArchiveExtractor settings = ExtractCallback.this.settings;
                StringBuilder builder = new StringBuilder().append(ExtractCallback.this.destDir);
                if (!ExtractCallback.this.destDir.endsWith("/")) {
                builder = builder.append("/");
                }
                settings.addCreatedPath(builder.append(topName).toString());
            }
        }

        // Whether the file resolves to a location within the destination directory
        private boolean isInsideDest(File file) throws IOException {
            // Canonical paths resolve ".." and symbolic links, so "/out/../etc/x" becomes "/etc/x"
            // and is rejected; adding the separator stops "/out2" from counting as inside "/out".
            String base = new File(ExtractCallback.this.destDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }

        // Files on removable storage below Android 11 are written through the document provider
        private boolean needsScopedAccess(File file) {
        if (ExtractCallback.this.rootDir != null && file.getAbsolutePath().startsWith(ExtractCallback.this.rootDir)) {
            return Build.VERSION.SDK_INT < 30;
        }
        return false;
        }

        private void writeToFile(ExtractEntry entry, byte[] data) throws IOException {
            // The file is reopened for each chunk; for example, chunks of 4096 and 1000 bytes are
            // written at 0 and 4096, which leaves offset at 5096.
            RandomAccessFile randomAccessFile = new RandomAccessFile(entry.file, "rw");
            randomAccessFile.seek(entry.offset);
            randomAccessFile.write(data);
            entry.offset += data.length;
            randomAccessFile.close();
        }

        private void writeToUri(ExtractEntry entry, Uri uri, byte[] data) throws IOException {
            // Uses the same offset scheme as writeToFile, but through a read-write descriptor from
            // the app's content resolver; the channel and descriptor are closed after every chunk.
            ParcelFileDescriptor descriptor = MyApplication.requireApp().getContentResolver().openFileDescriptor(uri, "rw");
            try {
                FileChannel channel = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
                try {
                    channel.position(entry.offset);
                    channel.write(ByteBuffer.wrap(data));
                    entry.offset += data.length;
                } finally {
                    channel.close();
                }
            } finally {
                descriptor.close();
            }
        }

        @Override
        public int write(byte[] data) {
            // On an interrupted thread, finish sends the result, which is cancelCode because the
            // interrupt flag is still set, and 0 is returned instead of the chunk length. Any
            // other failure is printed, reported to Analytics, and also returns 0.
            try {
                if (Thread.currentThread().isInterrupted()) {
                    ExtractCallback.this.finish();
                    return 0;
                }
                if (ExtractCallback.this.progress != null) {
                    ExtractCallback callback = ExtractCallback.this;
                    callback.progress++;
                }
                writeEntry(data);
            } catch (Exception e) {
                e.printStackTrace();
                Analytics.trackEvent("UnknownException", "MyArchiveExtractCallback: " + e.getMessage());
                return 0;
            }
            return data.length;
        }
    }

    private void finish() {
        // Stops repeated interrupted writes from sending more than one result.
        if (this.finishing) {
            return;
        }
        this.finishing = true;
        sendResult();
    }

    /**
     * Posts the library's completed count as a Long with updateProgressCode.
     */
    private void sendProgress(long completed) {
        Message message = Message.obtain();
        message.obj = Long.valueOf(completed);
        message.what = ArchiveExtractor.updateProgressCode;
        this.handler.sendMessage(message);
    }

    @Override // net.sf.sevenzipjbinding.ICryptoGetTextPassword
    public String cryptoGetTextPassword() {
        // Taken from settings each time the library asks, so it may be null.
        return this.settings.getPassword();
    }

    @Override // net.sf.sevenzipjbinding.IArchiveExtractCallback
    public ISequentialOutStream getStream(int index, ExtractAskMode askMode) {
        return new ExtractOutStream(index, askMode);
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public Integer getProgress() {
        return this.progress;
    }

    @Override // net.sf.sevenzipjbinding.IArchiveExtractCallback
    public void prepareOperation(ExtractAskMode askMode) {
    }

    /**
     * Looks at the interrupt flag of the calling thread: cancelCode if it is set, successCode
     * otherwise.
     */
    public void sendResult() {
        Message message = Message.obtain();
        message.what = !Thread.currentThread().isInterrupted() ? ArchiveExtractor.successCode : ArchiveExtractor.cancelCode;
        this.handler.sendMessage(message);
    }

    @Override // net.sf.sevenzipjbinding.IProgress
    public void setCompleted(long completed) {
        sendProgress(completed);
        if (this.totalSize == completed && !this.completed && (this.progress == null || this.progress.intValue() != 0)) {
            sendResult();
            this.completed = true;
        }
    }

    @Override // net.sf.sevenzipjbinding.IArchiveExtractCallback
    public void setOperationResult(ExtractOperationResult result) {
    }

    @Override // net.sf.sevenzipjbinding.IProgress
    public void setTotal(long total) {
        // Until this is called, totalSize is 0, so the equality check in setCompleted can only
        // match a count of 0.
        this.totalSize = total;
    }
}
