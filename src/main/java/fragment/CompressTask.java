/*
 * Zips a list of file items into one archive on a background thread, while a progress dialog shows
 * how many bytes have been written. The constructor binds the dialog's views. start3 launches run
 * on a new thread, which sums the input size, opens the output (a local file, a content URI or a
 * storage-access document), flattens the item tree and streams every entry. The worker never
 * touches views: it posts messages with codes -1 to -5 to a main-looper Handler, which updates the
 * progress display and reports success, failure or cancel to the listener. Cancelling interrupts
 * the worker, and a run that ends interrupted leads to the partial archive being deleted.
 */
package fragment;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import analytics2.Analytics;

import app.dialog.PermissionUI;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.storage.DiskInfo;
import app.util.DlgUtils;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.FileUtils;
import app.util.FileOps;
import app.util.StorageUtils;
import app.util.UriUtils;

import androidx.documentfile.provider.DocumentFile;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import format2.CommonUtils;
import format2.ToastUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressTask implements View.OnClickListener, Runnable {
    private final int progressMsg = -1;
    private final int sizeMsg = -2;
    private final int successMsg = -3;
    private final int failMsg = -4;
    private final Dialog dialog;
    private final List<FileItem> items;
    private final CompressListener listener;
    private final TextView titleView;
    private final TextView textView;
    private final TextView sizeView;
    private final TextView percentView;
    private final ProgressBar progressBar;
    private final View cancelRow;
    private final String fileName;
    private final int cancelMsg = -5;
    /**
     * Set by start3 before the thread starts. run reads its interrupt flag, so run must be
     * launched through start3 and not called directly.
     */
    private Thread worker;
    /**
     * The destination directory path or content URI. openOutputStream4 rewrites it by stripping a
     * trailing slash and encoding content URIs, so run's later substring calls see the rewritten
     * value.
     */
    private String parentPath;
    /**
     * Set by run after a "No space left on device" failure, so that a later cancel click deletes
     * the partial archive.
     */
    private boolean diskFull;
    /**
     * Only touched on the main thread. It is summed from progress messages and divided by
     * totalBytes, which comes from the single size message.
     */
    private long doneBytes;
    private long totalBytes;
    /**
     * Runs on the main looper, so every view update and listener callback happens on the UI
     * thread. Messages from the one worker arrive in send order, so the size message is handled
     * before any progress message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                CompressTask.this.doneBytes += msg.arg1;

                // Float math avoids long overflow; e.g. 2,500,000 done of 10,000,000 gives
                // 250,000,000 / 10,000,000 = 25 percent.
                int percent = (int) (CompressTask.this.doneBytes * 100.0f / CompressTask.this.totalBytes);
                CompressTask.this.percentView.setText("" + String.format("%d", Integer.valueOf(percent)) + "%");
                CompressTask.this.progressBar.setProgress(percent);
                CompressTask.this.sizeView.setText(String.format("%s/%s", CommonUtils.formatFileSize(CompressTask.this.doneBytes), CommonUtils.formatFileSize(CompressTask.this.totalBytes)));
            } else if (msg.what == -2) {
                // The worker sends the total as a Long in obj. The bar maximum is fixed at 100
                // because progress is shown as a percent.
                CompressTask.this.totalBytes = Long.parseLong(msg.obj.toString());
                CompressTask.this.progressBar.setMax(100);
            } else if (msg.what == -3) {
                ToastUtils2.show(R.string.compress_success);
                DlgUtils.dismissSafely(CompressTask.this.dialog);
                if (CompressTask.this.listener != null) {
                    CompressTask.this.listener.onSuccess();
                }
                Analytics.trackEvent("CompressSuccess", "Success");
            } else if (msg.what == -4) {
                // Code -100 (target not writable or access missing) closes the dialog and is the
                // only code passed on to the listener.
                if (msg.arg1 == -100) {
                    DlgUtils.dismissSafely(CompressTask.this.dialog);
                    if (CompressTask.this.listener != null) {
                        CompressTask.this.listener.onFailed(msg.arg1);
                    }
                } else if (msg.arg1 == -101) {
                    CompressTask.this.titleView.setText(R.string.compress_failed);
                    CompressTask.this.cancelRow.setVisibility(View.VISIBLE);
                } else {
                    CompressTask.this.titleView.setText(R.string.compress_failed);
                }
                Analytics.trackEvent("CompressSuccess", "Fail");
            } else if (msg.what == -5) {
                CompressTask.this.deletePartialFile();
            }
        }
    };

    /**
     * str2 is the destination directory or content URI and str3 is the archive name. The listener
     * may be null, since every callback is null-checked.
     */
    public CompressTask(Dialog dialog, List<FileItem> list, String str2, String str3, CompressListener compressListener) {
        this.dialog = dialog;
        this.items = list;
        this.parentPath = str2;
        this.listener = compressListener;
        this.fileName = str3;

        this.titleView = dialog.findViewById(files.fileexplorer.filemanager.R.id.title);
        this.textView = dialog.findViewById(R.id.file_name);
        this.sizeView = dialog.findViewById(R.id.progress_size);
        this.percentView = dialog.findViewById(R.id.progress_percent);
        this.progressBar = dialog.findViewById(R.id.progress_bar);
        this.cancelRow = dialog.findViewById(R.id.cancel_row);

        ((TextView) dialog.findViewById(R.id.file_name_label)).setText(String.format("%s:", MyApplication.requireApp().getString(R.string.file_name)));
        dialog.findViewById(R.id.button_row).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.cancel_button)).setText(R.string.cancel);
        dialog.findViewById(R.id.cancel_button).setOnClickListener(this);

        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.compressing);
        textView.setText(getTargetFile() == null ? dialog.getContext().getResources().getString(R.string.untitled) : getTargetFile().getName());
    }

    /**
     * Builds parentPath/fileName as a File even when parentPath is a content URI. It returns null
     * only when the item list is null.
     */
    private File getTargetFile() {
        if (this.items == null) {
            return null;
        }
        return new File(this.parentPath, this.fileName);
    }

    /**
     * Called on the main thread, from the cancel message or a cancel click after a disk-full
     * failure. It shows the toast and dismisses the dialog first. listener.onCancel fires only
     * from the delete success callback, so when nothing exists at the target the listener is not
     * told.
     */
    private void deletePartialFile() {
        ToastUtils2.show(R.string.compress_cancelled);
        DlgUtils.dismissSafely(dialog);
        File targetFile = getTargetFile();
        if (targetFile == null || !targetFile.exists()) {
            return;
        }
        DeleteOperation fileOperationHolder = new DeleteOperation();
        // Wraps the single target as a LocalFile for DeleteOperation.
        ArrayList arrayList = new ArrayList();
        arrayList.add(targetFile);
        ArrayList arrayList2 = new ArrayList();
        Iterator<File> it = arrayList.iterator();
        while (it.hasNext()) {
            File next = it.next();
            arrayList2.add(new LocalFile(next));
        }

        fileOperationHolder.setListener(new DeleteListener() {
            @Override
            public void onDeleteSucceeded(List<FileItem> list) {
                if (CompressTask.this.listener != null) {
                    CompressTask.this.listener.onCancel();
                }
            }

            @Override
            public void onItemDeleted(FileItem fileItem) {
            }

            @Override
            public void onDeleteStart(List<FileItem> list) {
            }

            @Override
            public void onDeleteFinished(List<FileItem> list, List<FileItem> list2, int i2) {
            }
        });
        fileOperationHolder.startDelete(arrayList2, null);
    }

    /**
     * For content URIs this returns the directory URI itself rather than the archive. run uses the
     * value both for the writability check and as the prefix removed from scoped-storage entry
     * names. Example: "/storage/emulated/0/Docs" with "a.zip" gives
     * "/storage/emulated/0/Docs/a.zip".
     */
    private String getTargetPath() {
        String str = this.fileName;
        if (str != null && this.parentPath != null) {
            return this.parentPath.startsWith("content://") ? this.parentPath : new File(this.parentPath, str).getAbsolutePath();
        }
        return null;
    }

    /**
     * Tries, in order, a content URI, an existing local file, a secondary volume and a plain
     * create on primary storage. It returns null when parentPath or fileName is null, or when no
     * attempt yields a stream.
     */
    private OutputStream openOutputStream4() throws IOException {
        if (this.parentPath == null || this.fileName == null) {
            return null;
        }
        // Stripping the slash affects later relative names; e.g. parent "/sdcard/Docs" with item
        // "/sdcard/Docs/x.txt" makes substring give "/x.txt".
        if (this.parentPath.endsWith("/")) {
            String str = this.parentPath;
            this.parentPath = str.substring(0, str.length() - 1);
        }
        if (this.parentPath.startsWith("content://")) {
            this.parentPath = UriUtils.encodeContentUri(this.parentPath);
            Uri uriParse = Uri.parse(this.parentPath);
            Uri uriCreatePath = null;
            // Scoped-storage URIs create the file directly. Other URIs first resolve a parent
            // document, using the tree document when the URI is not a document URI.
            if (FileUtil.isScopedStorageUri(this.parentPath)) {
                uriCreatePath = FileOps.createPath(uriParse, this.fileName, false);
            } else {
                DocumentFile singleDocument = DocumentFile.fromSingleUri(MyApplication.requireApp(), uriParse);
                DocumentFile treeDocument = DocumentFile.fromTreeUri(MyApplication.requireApp(), uriParse);
                Uri parentUri = null;
                if (!DocumentsContract.isDocumentUri(MyApplication.requireApp(), uriParse) && treeDocument != null) {
                    parentUri = treeDocument.getUri();
                } else if (singleDocument != null) {
                    parentUri = singleDocument.getUri();
                }
                if (parentUri != null) {
                    uriCreatePath = FileOps.findFileByPath(parentUri, this.fileName);
                    // An existing file with the same name is deleted and recreated. If the delete
                    // fails, the existing URI is kept and its content is overwritten.
                    if (uriCreatePath != null && new UriDocumentFile(uriCreatePath).delete()) {
                        uriCreatePath = null;
                    }
                    if (uriCreatePath == null) {
                        uriCreatePath = FileOps.createPath(parentUri, this.fileName, false);
                    }
                }
            }
            // If no URI was obtained, control falls through to the local-file attempts below.
            if (uriCreatePath != null) {
                return MyApplication.requireApp().getContentResolver().openOutputStream(uriCreatePath);
            }
        }
        File targetFile = getTargetFile();
        // FileOutputStream truncates an existing archive.
        if (targetFile.exists()) {
            return new FileOutputStream(targetFile);
        }
        DiskInfo volumeByPath = StorageUtils.findVolumeByPath(new LocalFile(targetFile));
        if (volumeByPath != null && !volumeByPath.getPath().startsWith(StorageUtils.getPrimaryStoragePath())) {
            // On a secondary volume write directly where allowed, otherwise go through SAF.
            int sdkInt = Build.VERSION.SDK_INT;
            // Direct writes happen only below API 23 with a writable volume directory, or on API
            // 30+ with all-files access. On API 23 to 29 the storage-access path is always used.
            if ((sdkInt < 23 && FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(targetFile.getAbsolutePath()))
                    || sdkInt >= 30 && Environment.isExternalStorageManager() && StorageUtils.isInStorage(targetFile)) && targetFile.createNewFile()) {
                return new FileOutputStream(targetFile);
            }
            Uri uriFindTreeUri = FileOps.findTreeUri(targetFile.getAbsolutePath());
            if (uriFindTreeUri != null && new UriDocumentFile(uriFindTreeUri).delete()) {
                uriFindTreeUri = null;
            }
            if (uriFindTreeUri == null) {
                uriFindTreeUri = FileOps.getOrCreateDocument(targetFile, true);
            }
            if (uriFindTreeUri != null) {
                return dialog.getContext().getApplicationContext().getContentResolver().openOutputStream(uriFindTreeUri);
            }
            return null;
        }
        // If createNewFile returns false, the method returns null.
        if (targetFile.createNewFile()) {
            return new FileOutputStream(targetFile);
        }
        return null;
    }

    /**
     * Returns the mount path of the first removable volume that is a prefix of the given path, or
     * null. run uses it to tell a removable-volume access problem from other errors.
     */
    private String findStoragePrefix(String str) {
        List<DiskInfo> storageVolumes = StorageUtils.getStorageVolumes();
        if (storageVolumes != null) {
            for (DiskInfo diskInfo : storageVolumes) {
                if (diskInfo.isRemovable() && str.startsWith(diskInfo.getPath())) {
                    return diskInfo.getPath();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Assigning worker before start() guarantees that run sees a non-null thread.
     */
    public void start3() {
        Thread thread = new Thread(this);
        this.worker = thread;
        thread.start();
    }

    @Override
    public void onClick(View view) {
        Thread thread = this.worker;
        if (thread != null) {
            thread.interrupt();
        }
        if (this.diskFull) {
            deletePartialFile();
        }
        this.dialog.dismiss();
    }

    @Override
    public void run() {
        // The total is posted first so that the bar has a denominator before any progress message.
        long j2 = FileOpener.totalLength(this.items);
        Message messageObtain = Message.obtain();
        messageObtain.obj = new Long(j2);
        messageObtain.what = -2;
        this.handler.sendMessage(messageObtain);
        String targetPath = getTargetPath();
        // An unwritable target is reported as -100 before any stream is opened.
        if (!StorageUtils.isWritablePath(targetPath)) {
            Message messageObtain2 = Message.obtain();
            messageObtain2.what = -4;
            messageObtain2.arg1 = -100;
            this.handler.sendMessage(messageObtain2);
            return;
        }
        // Flattening turns directories and their contents into one list; directories become
        // entries whose names end in "/".
        List<FileItem> listFlattenFileTree = FileOpener.flattenFileTree(this.items);
        try {
            ZipOutputStream zipOutputStream = new ZipOutputStream(openOutputStream4());
            for (FileItem fileItem : listFlattenFileTree) {
                // The interrupt flag is checked before each entry and after each buffer. Breaking
                // still finishes and closes the zip, and code -5 is sent afterwards.
                if (this.worker.isInterrupted()) {
                    break;
                }
                if (fileItem.isFile()) {
                    // Local items are read from disk; every other item goes through the content
                    // resolver.
                    InputStream inputStreamOpenInputStream = fileItem instanceof LocalFile ? new FileInputStream(fileItem.toJavaFile()) : MyApplication.requireApp().getContentResolver().openInputStream(Uri.parse(fileItem.getAbsolutePath2()));
                    byte[] bArr = new byte[8192];
                    // The entry name comes from one of three sources: a local path relative to
                    // parentPath, a decoded scoped-storage URI with targetPath removed, or another
                    // URI's path with its tree-root path removed.
                    String path = fileItem instanceof LocalFile ? fileItem.getAbsolutePath2().substring(this.parentPath.length()) : FileUtil.isScopedStorageUri(fileItem.getAbsolutePath2()) ? Uri.decode(fileItem.getAbsolutePath2()).replaceFirst(targetPath, "") : Uri.parse(fileItem.getAbsolutePath2()).getPath().substring(DocumentFile.fromTreeUri(MyApplication.requireApp(), Uri.parse(fileItem.getAbsolutePath2())).getUri().getPath().length());
                    zipOutputStream.putNextEntry(new ZipEntry(path));
                    while (true) {
                        int i2 = inputStreamOpenInputStream.read(bArr);
                        if (i2 == -1) {
                            break;
                        }
                        zipOutputStream.write(bArr, 0, i2);
                        Message messageObtain3 = Message.obtain();
                        messageObtain3.arg1 = i2;
                        messageObtain3.what = -1;
                        // One progress message is sent per buffer of up to 8192 bytes, with the
                        // byte count in arg1.
                        this.handler.sendMessage(messageObtain3);
                        if (this.worker.isInterrupted()) {
                            break;
                        }
                    }
                    // Also reached after an interrupt in the middle of a file, so the input is
                    // closed in both cases.
                    inputStreamOpenInputStream.close();
                } else {
                    String path2 = fileItem instanceof LocalFile ? fileItem.getAbsolutePath2().substring(this.parentPath.length()) : FileUtil.isScopedStorageUri(fileItem.getAbsolutePath2()) ? Uri.decode(fileItem.getAbsolutePath2()).replaceFirst(targetPath, "") : Uri.parse(fileItem.getAbsolutePath2()).getPath().substring(DocumentFile.fromTreeUri(MyApplication.requireApp(), Uri.parse(fileItem.getAbsolutePath2())).getUri().getPath().length());
                    zipOutputStream.putNextEntry(new ZipEntry(path2 + "/"));
                }
                zipOutputStream.closeEntry();
            }
            // finish writes the zip central directory before the stream closes.
            zipOutputStream.finish();
            zipOutputStream.close();
        } catch (Exception e2) {
            e2.printStackTrace();
            // arg1: -101 disk full, -100 storage access missing, -200 any other error
            Message messageObtain4 = Message.obtain();
            messageObtain4.what = -4;
            String storagePrefix = findStoragePrefix(this.parentPath);
            // Disk-full is detected from the exception message text.
            if (e2.getMessage() != null && e2.getMessage().contains("No space left on device")) {
                messageObtain4.arg1 = -101;
                this.diskFull = true;
            } else if (storagePrefix == null || !this.parentPath.contains(storagePrefix) || FileOps.isPersisted(FileOps.resolvePath(PermissionUI.findStorageVolumePath(this.parentPath)))) {
                if (e2 instanceof SecurityException) {
                    messageObtain4.arg1 = -100;
                } else {
                    messageObtain4.arg1 = -200;
                    Analytics.trackEvent("UnknownException", "CompressOperator: " + e2.getMessage());
                }
            } else {
                messageObtain4.arg1 = -100;
            }
            this.handler.sendMessage(messageObtain4);
            return;
        }
        Message messageObtain5 = Message.obtain();
        // An interrupt that arrives even during the last buffer turns success into the cancel
        // path.
        messageObtain5.what = !this.worker.isInterrupted() ? -3 : -5;
        this.handler.sendMessage(messageObtain5);
    }

    /**
     * Callbacks run on the main thread. onFailed receives only code -100, because the other
     * failure codes are shown in the dialog.
     */
    public interface CompressListener {
        void onFailed(int i);
        void onCancel();

        void onSuccess();
    }
}
