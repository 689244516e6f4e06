/*
 * Creates a single new file or folder, chosen by fileMode, and reports the outcome to a
 * ConflictListener. startCreate tracks the start and runs createItem on a background thread.
 * createItem first tries the item's own create calls, then falls back to Storage Access Framework
 * creation, through FileOps for a LocalFile or through DocumentsContract for a URI-backed item.
 * Failures end in finishWithResult with code -2 for a SecurityException and -1 otherwise, while
 * success goes through onCreated; both paths hand the listener call to the main thread. fileMode
 * and callback are read while the work runs, so they are set before startCreate; an unset fileMode
 * means folder creation, and with no callback the result is dropped.
 */
package fragment;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.blankj.utilcode.util.FileUtils;

import app.filecache.CacheCleaner;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.util.FileUtil;
import app.util.MediaScanUtils;
import app.util.FileOps;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class FileCreator {
    /**
     * Held only for callers through setPair and getPair; no creation step reads it.
     */
    private ItemPair pendingPair;
    /**
     * True creates a file and false a folder; it chooses the create calls, the MIME type and the
     * analytics labels.
     */
    private boolean fileMode;

    private ConflictListener callback;

    private String getMimeType(String fileName) {
        String mimeType = FileUtil.getMimeType(Uri.decode(fileName));
        return mimeType == null ? "text/*" : mimeType;
    }

    /**
     * Runs on a background thread started by startCreate. newFile is the item to create, and
     * parent is the folder it goes into, which is passed back unchanged to the listener.
     */
    private void createItem(FileItem newFile, FileItem parent) {
        if (!fileMode) {
            Analytics.trackEvent("CreateFolderRate", "CreateFolderStart");
        } else {
            Analytics.trackEvent("CreateFileRate", "CreateFileStart");
            Analytics.trackEvent("CreateFileFormat", FileUtils.getFileExtension(Uri.decode(newFile.getAbsolutePath2())));
        }

        if (newFile != null) {
            boolean success;
            boolean isPermissionDenied = false;
            // Stays true when a failure reason was already reported, so no "Unknown" event is sent.
            boolean isStorageAccessError = true;
            try {
                if (fileMode) {
                    FileItem itemParent = newFile.getParentFile();
                    // A file needs its parent folder to exist, so a missing parent is created
                    // first; a folder is created together with its missing parents in a single
                    // mkdirs call.
                    success = (itemParent.exists() || itemParent.mkdirs(null));
                    if (success) {
                        success = newFile.createNewFile(null);
                    }
                } else {
                    success = newFile.mkdirs(null);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
                success = false;
            }

            if (!success) {
                if (newFile instanceof LocalFile) {
                    try {
                        // For a plain path, FileOps creates the document through storage access; a
                        // null URI means failure without an exception.
                        Uri fileUri = FileOps.getOrCreateDocument(newFile.toJavaFile(), fileMode);
                        success = fileUri != null;
                        isStorageAccessError = false;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // A SecurityException sends no failure event but marks the result as
                        // permission denied, which becomes code -2.
                        if (!(exception instanceof SecurityException)) {
                            if (!fileMode) {
                                Analytics.trackEvent("CreateFolderFailed", "File;" + exception.getMessage());
                            } else {
                                Analytics.trackEvent("CreateFileFailed", "File;" + exception.getMessage());
                            }
                        } else {
                            isPermissionDenied = true;
                            isStorageAccessError = false;
                        }
                    }
                } else {
                    try {
                        Context context = MyApplication.requireApp();
                        // A document is created in one of three ways. When the path is a scoped
                        // storage URI, it is created under the parent's URI using the decoded file
                        // name. Otherwise it is created under the target URI itself, read as a
                        // single document URI if DocumentsContract recognizes it and as a tree URI
                        // if not.
                        boolean useMediaStorage = FileUtil.isScopedStorageUri(newFile.getAbsolutePath2());
                        Uri createdUri = null;
                        if (useMediaStorage) {
                            FileItem itemParent = newFile.getParentFile();
                            if (itemParent != null) {
                                // vnd.android.document/directory is the DocumentsContract
                                // directory type, so the same call creates a folder when fileMode
                                // is false.
                                createdUri = DocumentsContract.createDocument(context.getContentResolver(),
                                        Uri.parse(itemParent.getAbsolutePath2()), fileMode ? getMimeType(newFile.getAbsolutePath2()) : "vnd.android.document/directory",
                                        FileUtils.getFileName(Uri.decode(newFile.getAbsolutePath2())));
                            }
                        } else {
                            Uri targetUri = Uri.parse(newFile.getAbsolutePath2());
                            if (DocumentsContract.isDocumentUri(context, targetUri)) {
                                createdUri = DocumentsContract.createDocument(context.getContentResolver(),
                                        DocumentFile.fromSingleUri(context, targetUri).getUri(), fileMode ? getMimeType(newFile.getAbsolutePath2()) : "vnd.android.document/directory", newFile.getName().trim());
                            } else {
                                createdUri = DocumentsContract.createDocument(context.getContentResolver(),
                                        DocumentFile.fromTreeUri(context, targetUri).getUri(), fileMode ? getMimeType(newFile.getAbsolutePath2()) : "vnd.android.document/directory", newFile.getName().trim());
                            }
                        }
                        success = createdUri != null;
                        // The created document's URI is stored on the item, so later calls on it,
                        // including the CacheCleaner and media-scan paths in onCreated, use that
                        // URI.
                        if (success) {
                            ((UriDocumentFile) newFile).setUri(createdUri);
                        }
                        isStorageAccessError = false;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        if (!(exception instanceof SecurityException)) {
                            if (!fileMode) {
                                Analytics.trackEvent("CreateFolderFailed", "Uri;" + exception.getMessage() + ";" + newFile.getAbsolutePath2());
                            } else {
                                Analytics.trackEvent("CreateFileFailed", "Uri;" + exception.getMessage() + ";" + newFile.getAbsolutePath2());
                            }
                        } else {
                            isPermissionDenied = true;
                            isStorageAccessError = false;
                        }
                    }
                }
            } else {
                isStorageAccessError = false;
            }

            // Worked case: a LocalFile folder whose mkdirs fails and whose FileOps call returns
            // null ends with success false, no permission error and isStorageAccessError false.
            // The listener therefore gets -1, and both CreateFolderRate/CreateFolderFailed and an
            // Unknown failure event carrying the path are sent.
            if (!success) {
                if (isPermissionDenied) {
                    finishWithResult(parent, newFile, -2);
                } else {
                    finishWithResult(parent, newFile, -1);
                    if (!fileMode) {
                        Analytics.trackEvent("CreateFolderRate", "CreateFolderFailed");
                        if (!isStorageAccessError) {
                            Analytics.trackEvent("CreateFolderFailed", "Unknown;" + newFile.getAbsolutePath2());
                        }
                    } else {
                        Analytics.trackEvent("CreateFileRate", "CreateFileFailed");
                        if (!isStorageAccessError) {
                            Analytics.trackEvent("CreateFileFailed", "Unknown;" + newFile.getAbsolutePath2());
                        }
                    }
                }
                return;
            }

            onCreated(parent, newFile);
        }
    }

    /**
     * Code -1 means creation failed and -2 that storage permission was refused; the listener
     * receives it through onConflictResolved, and nothing happens when no callback is set.
     */
    private void notifyResult(FileItem mCurrent, FileItem mTarget, int code) {
        ConflictListener target = callback;
        if (target != null) {
            target.onConflictResolved(mCurrent, mTarget, code);
        }
    }

    /**
     * Success is delivered through onConflictSkipped, not onConflictResolved.
     */
    private void notifySuccess(FileItem mCurrent, FileItem mTarget) {
        ConflictListener target = callback;
        if (target != null) {
            target.onConflictSkipped(mCurrent, mTarget);
        }
    }

    private void finishWithResult(FileItem mCurrent, FileItem mTarget, int code) {
        // Ends the new-user flow tracking on every failure path before the listener is told.
        NewUserFlow.markNewFlowEnd();
        MyApplication.requireApp().runOnMainThread(() -> notifyResult(mCurrent, mTarget, code));
    }

    private void onCreated(FileItem mCurrent, FileItem mTarget) {
        if (fileMode) {
            NewUserFlow.trackNewUserFlow("Operate/createfile/success");
        } else {
            NewUserFlow.trackNewUserFlow("Operate/createfolder/success");
        }
        // The new path is registered with CacheCleaner before the listener call is scheduled, and
        // the path is handed to the media scanner afterwards.
        CacheCleaner.addFiles(new ArrayList<>(Collections.singletonList(mTarget.getAbsolutePath2())));
        MyApplication.requireApp().runOnMainThread(() -> notifySuccess(mCurrent, mTarget));

        MediaScanUtils.scanFiles(new String[]{mTarget.getAbsolutePath2()});
    }

    public void startCreate(FileItem mCurrent, FileItem mTarget) {
        if (fileMode) {
            NewUserFlow.trackNewUserFlow("Operate/createfile");
        } else {
            NewUserFlow.trackNewUserFlow("Operate/createfolder");
        }
        // The argument order flips here: mTarget becomes the item to create, and mCurrent becomes
        // its folder.
        MyApplication.requireApp().runOnBackground(() -> createItem(mTarget, mCurrent));
    }

    /**
     * Runs on the calling thread and creates mTarget rather than only testing for it. It uses the
     * same two steps as createItem but has no URI branch, no analytics and no listener call. It
     * returns false for null, and exceptions from createNewFile or FileOps propagate to the
     * caller.
     */
    public boolean checkExists(FileItem mTarget) throws IOException {
        boolean success = false;
        if (mTarget != null) {
            if (fileMode) {
                FileItem parent = mTarget.getParentFile();
                success = (parent.exists() || parent.mkdirs(null));
                if (success) {
                    success = mTarget.createNewFile(null);
                }
            } else {
                success = mTarget.mkdirs(null);
            }

            if (!success) {
                Uri uri = FileOps.getOrCreateDocument(mTarget.toJavaFile(), fileMode);
                success = uri != null;
            }
        }
        return success;
    }

    public ItemPair getPair() {
        return pendingPair;
    }

    public void setFileMode(boolean fileMode) {
        this.fileMode = fileMode;
    }

    public void setCallback(ConflictListener callback) {
        this.callback = callback;
    }

    public void setPair(ItemPair pair) {
        pendingPair = pair;
    }

    /**
     * Pairs an origin item, kept in first, with a new item, kept in second.
     */
    public static class ItemPair {
        public FileItem first;
        public FileItem second;

        public ItemPair(FileItem mOrigin, FileItem mNewItem) {
            this.first = mOrigin;
            this.second = mNewItem;
        }
    }
}
