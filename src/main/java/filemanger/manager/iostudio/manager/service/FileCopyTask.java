/*
 * Runs one copy or move job as a chain of SubTask steps. submitStep queues runStep on the
 * executor, and runStep takes the SubTask at index completedCount, works out its Destination and
 * any name conflict, then hands it to processCurrent, moveCurrent or skipCurrentItem, which
 * normally end in finishCurrent. finishCurrent advances the index and queues the next step.
 * copyItem picks the writer by target kind: plain File access, the encrypted safe folder, a
 * document URI, an SMB or FTP path, or cloud storage; same-account cloud copies and direct
 * document moves skip streaming. The byte counters, speed, retry count and one 32 KB buffer are
 * shared by all copy helpers, which relies on steps running one after another. When no SubTask is
 * left, runStep marks parent folders complete through the dependency tree and posts the final
 * event.
 */
package filemanger.manager.iostudio.manager.service;

import android.accounts.Account;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.text.TextUtils;

import analytics2.Analytics;

import app.cloud.CloudStorage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import kotlin.Pair;
import kotlin.Triple;

import kotlin.collections.CollectionsKt;

import logging.LoggerFactory;

import app.model.CloudFile;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.NetworkFile;
import app.model.UriDocumentFile;

import androidx.documentfile.provider.DocumentFile;

import app.dialog.PermissionUI;

import safefolder.db.SafeFolderDao;

import smb.SmbDenyException;

import app.storage.PathNode;
import app.storage.TreeNode;

import format2.ToastUtils2;

import app.util.FileUtil;
import app.util.FileUtils;
import app.util.IoUtils;
import app.util.NetworkUtils;
import app.util.FileOps;
import app.util.StorageUtils;
import app.util.UriUtils;

import app.media.EncryptedFile;
import app.media.EncryptedFileOpener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 核心文件复制/移动任务。
 * 处理各种存储端（本地、SMB、云端、SAF、加密文件等）之间的
 * 复制、移动、重命名、冲突处理等逻辑。
 */
public final class FileCopyTask {
    public static final Companion Companion = new Companion();

    private long size;          // 任务总大小（字节）
    /**
     * Advanced per chunk by copyStream and copyChannel, by listener deltas in cloud transfers, by
     * the file length for a same-account cloud copy, and by a SubTask's whole size when it is
     * skipped. It is lowered by that SubTask's bytesDone before an ENOENT retry, so retried bytes
     * are not counted twice.
     */
    private long bytesCopied;   // 已复制字节数
    /**
     * Compared with completedCount: getCurrentSubTask sets COMPLETED, and the final runStep shuts
     * the executor down, only once completedCount has reached it.
     */
    private int fileCount;      // 文件总数
    /**
     * Doubles as the index of the current SubTask. getCurrentSubTask returns
     * subTasks.get(completedCount), so raising it in finishCurrent is what moves the chain to the
     * next item.
     */
    private int completedCount; // 已完成 SubTask 数量
    /**
     * Reset to 0 by runStep for each SubTask and shared by every retry site. Each site retries
     * while the count is at most 5, so one SubTask gets up to six retries in total before the
     * error is rethrown.
     */
    private int retryCount;     // 当前 SubTask 重试次数

    //  任务 ID。
    public String taskId;

    // 目标文件夹路径。
    private String destination;

    //  操作模式：2 为移动
    private int mode;

    //  任务状态。
    private TaskState state = TaskState.IDLE;

    // 失败原因。
    public TransferListener.TransferError failReason;

    // 当有重名文件时，单次和多项目都有重名时的处理模式都在这里
    private ConflictMode conflictMode;

    /**
     * Only stored by setCancelable and returned by isCancelable; the copy logic in this class does
     * not read it.
     */
    private boolean cancelable;

    // 由剪贴板（复制/剪切到此处）发起的任务
    private boolean copyHere;

    /**
     * Read and written only through getCurrentName and setCurrentName; the copy steps here do not
     * update it.
     */
    private String currentName;

    // 标识当前任务是否处于等待处理的状态
    private boolean pending = true;

    // 当前任务包含的子任务列表。
    private final List<SubTask> subTasks = new ArrayList<>();

    // 源路径与已创建目标之间的映射列表
    private final ArrayList<Pair<String, String>> createdItems = new ArrayList<>();

    //  已完成的路径列表。
    private final ArrayList<String> completedPaths = new ArrayList<>();

    // 复制缓冲区
    private final ByteBuffer buffer = ByteBuffer.allocate(32768);

    /**
     * One thread per available processor, yet steps do not overlap in normal flow. A step queues
     * the next one only from finishCurrent, and the shared buffer and counters depend on that.
     * runStep shuts the pool down once completedCount reaches fileCount.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    // 上次计算速度的时间。
    private long lastUpdateTime;

    // 任务开始时间
    private long startTime;

    // 当前传输速度。
    private long speed;

    // 主存储根路径
    private String storageRoot;

    // 待处理的路径
    private ArrayList<String> pendingPaths;

    // 取消或出错时记录的源文件路径
    private List<String> writtenFiles;

    // 源路径目录树
    private PathNode dependencyGraph;

    // 云端目录路径与已创建目录 ID 的映射
    private HashMap<String, String> renamedPaths;

    /**
     * isCanceled is polled inside every copy loop and listener. setState never turns CANCELED into
     * ERROR, and getCurrentSubTask moves to COMPLETED only from a state that is neither CANCELED
     * nor ERROR.
     */
    public enum TaskState {
        IDLE, COPYING, CANCELED, COMPLETED, ERROR
    }

    /**
     * Read by runStep only when the target already exists. SKIP drops the SubTask through
     * skipCurrentItem; RENAME copies under a free "(n)" name through moveCurrent; OVERWRITE copies
     * over the target through processCurrent. NORMAL, or an unset (null) mode, posts a queued
     * event and leaves the chain stopped until one of those public methods is called.
     */
    public enum ConflictMode {
        NORMAL, SKIP, RENAME, OVERWRITE
    }

    /**
     * Null until the first addWrittenFile call. Holds source paths of items cut short by cancel or
     * error, with repeats if one item is added more than once.
     */
    public final List<String> getWrittenFiles() {
        return writtenFiles;
    }

    /**
     * Picks the reader by FileItem kind. LocalFile gets a FileInputStream. CloudFile gets an
     * export stream with a MIME type when its entry reports isFolder, a plain download stream
     * otherwise, and null when there is no entry. NetworkFile is read through its LAN file system,
     * and anything else goes through the ContentResolver with its absolute path parsed as a URI.
     * The caller must close the stream; copyStream does so through its channels.
     */
    private final InputStream openInputStream(FileItem item) throws IOException {
        InputStream stream;
        if (item instanceof LocalFile) {
            stream = new FileInputStream(((LocalFile) item).toJavaFile());
        } else if (item instanceof CloudFile) {
            CloudFile cloudFile = (CloudFile) item;
            app.cloud.CloudFile entry = cloudFile.getEntry();
            if (entry != null) {
                if (entry.isFolder()) {
                    CloudStorage storage = entry.getStorage();
                    String id = entry.getId();
                    String driveMimeType = entry.drivePrivateToMimeType();
                    stream = storage.openExportStream(id, driveMimeType);
                } else {
                    CloudStorage storage = entry.getStorage();
                    String id = entry.getId();
                    stream = storage.openStream(id);
                }
            } else {
                stream = null;
            }
        } else if (item instanceof NetworkFile) {
            NetworkFile networkFile = (NetworkFile) item;
            stream = networkFile.getLanFile().getFileSystem().openInputStream(networkFile.getPath());
        } else {
            // Any other FileItem is treated as a document, so its absolute path must be a
            // parseable content URI.
            ContentResolver contentResolver = MyApplication.helper.getApp().getContentResolver();
            stream = contentResolver.openInputStream(Uri.parse(item.getAbsolutePath()));
        }
        return stream;
    }

    /**
     * Finds the document URI for a relative path under a parent URI by walking targets this task
     * has already recorded. Each segment is appended, encoded, to the current URI and is accepted
     * only when that exact string is the second element of some createdItems pair. The last
     * segment is returned when every earlier one was accepted and it was not recorded itself.
     * Every other outcome gives null, including a path with a single segment or one whose segments
     * are all recorded, and callers then fall back to FileOps.findFileByPath.
     */
    private final Uri findChildDocumentUri(Uri uri, String relativePath) {
        MyApplication context = MyApplication.helper.getApp();
        Uri result = uri;
        // Scoped-storage URIs are kept as they are. Others become a tree URI when they are not a
        // document URI, or a single-document URI when they are.
        if (!FileUtil.isScopedStorageUri(uri.toString())) {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                DocumentFile treeFile = DocumentFile.fromTreeUri(context, uri);
                result = treeFile != null ? treeFile.getUri() : null;
            } else {
                DocumentFile singleFile = DocumentFile.fromSingleUri(context, uri);
                result = singleFile != null ? singleFile.getUri() : null;
            }
        }

        if (result == null) {
            return null;
        }
        // Surrounding spaces and one leading slash are removed, so "/A/b.txt" splits into ["A",
        // "b.txt"] rather than starting with an empty segment.
        String cleaned = relativePath.trim();
        if (StringsKt.startsWith(cleaned, "/", false)) {
            cleaned = cleaned.substring(1);
        }
        if (StringsKt.contains(cleaned, "/", false)) {
            Regex regex = new Regex("/");
            List<String> split = regex.split(cleaned, 0);

            // 去掉末尾的空片段
            List<String> resultSlashx;
            // Kotlin's split keeps trailing empty strings, so this block keeps the list only up to
            // its last non-empty element. "A/b/" splits into ["A", "b", ""] and becomes ["A",
            // "b"], while a list of only empty strings becomes empty and the walk below returns
            // null.
            label45: {
                if (!split.isEmpty()) {
                    ListIterator<String> listIterator = split.listIterator(split.size());

                    while (listIterator.hasPrevious()) {
                        String str = listIterator.previous();
                        if (str.length() != 0) {
                            // After previous(), nextIndex() is the index of the element just
                            // returned, so take(index + 1) keeps it and drops everything after it.
                            resultSlashx = CollectionsKt.take(split, listIterator.nextIndex() + 1);
                            break label45;
                        }
                    }
                }

                resultSlashx = CollectionsKt.emptyList();
            }

            String[] pathArray = resultSlashx.toArray(new String[0]);
            int i = 0;
            int checked = 0;

            outer:
            while (i < pathArray.length) {
                String name = pathArray[i];
                // A URI ending in the encoded colon %3A is a storage root, so the name is appended
                // directly; deeper levels get a "/" first, which Uri.encode turns into %2F. For a
                // root ending in %3A, segments "A" and "b.txt" give root + "A" and then root +
                // "A%2Fb.txt".
                String tmpPath = result + Uri.encode((StringsKt.endsWith(String.valueOf(result), "%3A", false) ? "" : "/") + name);
                checked++;
                // A match means this URI was recorded as a target of this task, so the walk may
                // descend into it.
                Iterator<Pair<String, String>> iterator = this.createdItems.iterator();
                while (iterator.hasNext()) {
                    if (Objects.equals(tmpPath, iterator.next().getSecond())) {
                        result = Uri.parse(tmpPath);
                        i++;
                        continue outer;
                    }
                }
                // Only the final segment may be unrecorded. It is returned as the candidate child
                // even though its existence is not checked here.
                if (checked == pathArray.length) {
                    return Uri.parse(tmpPath);
                }
                // An unrecorded intermediate folder ends the walk with null.
                return null;
            }
        }
        // Reached when the path has no slash after trimming, or when every segment, the last one
        // included, was found in createdItems.
        return null;
    }

    /**
     * Builds the source's path relative to the folder that holds its SubTask's basePath, so the
     * same structure can be recreated under the destination. The result always starts with "/".
     * When the source is the basePath item itself, the result is just "/" plus its name.
     */
    private final String path(SubTask subTask) {
        FileItem sourceFile = subTask.getSource();
        String srcPath = sourceFile.getAbsolutePath();
        String resolved;

        // Local example: basePath "/sdcard/A" has parent "/sdcard", so source "/sdcard/A/x/y.txt"
        // gives "/A/x/y.txt", and the base item itself gives "/A".
        if (sourceFile instanceof LocalFile) {
            String basePath = subTask.getBasePath();
            String parentPath = null;
            if (basePath != null) {
                parentPath = new File(basePath).getParent();
            }

            if (Objects.equals(srcPath, subTask.getBasePath())) {
                resolved = ((LocalFile) sourceFile).getName();
            } else if (parentPath != null) {
                resolved = srcPath.substring(parentPath.length());
            } else {
                resolved = null;
            }
        } else if (sourceFile instanceof CloudFile) {
            CloudFile.Companion companion = CloudFile.companion;
            // The third element of splitCloudPath is the path inside the account. What
            // getDirNameWithoutSlash returns for the basePath's account path is removed from its
            // first occurrence in the source's account path. It is quoted so that regex characters
            // in it match literally.
            Triple<Account, String, String> sourceInfo = companion.splitCloudPath(srcPath);

            if (sourceInfo != null) {
                if (TextUtils.equals(srcPath, subTask.getBasePath())) {
                    resolved = ((CloudFile) sourceFile).getName();
                } else {
                    String sourcePath = sourceInfo.getThird();
                    Triple<Account, String, String> targetInfo = companion.splitCloudPath(subTask.getBasePath());
                    if (targetInfo != null) {
                        String targetPath = FileUtils.getDirNameWithoutSlash(targetInfo.getThird());
                        // 替换目标路径为空字符串，得到相对路径
                        resolved = new Regex(java.util.regex.Pattern.quote(targetPath)).replaceFirst(sourcePath, "");
                    } else {
                        resolved = null;
                    }
                }
                CloudFile cloudFile = (CloudFile) subTask.getSource();
                app.cloud.CloudFile entry = cloudFile.getEntry();
                // Entries that report isFolder are read through an export stream (see
                // openInputStream), and "." plus the entry's local path value is appended to the
                // relative path.
                if (entry != null && entry.isFolder()) {
                    resolved = resolved + "." + entry.getLocalPath();
                }
            } else {
                resolved = null;
            }
        } else if (!(sourceFile instanceof NetworkFile)) {
            // Document sources are compared by the path part of their URIs. When the source is
            // deeper than the basePath, the text after the length of the basePath parent is kept,
            // and everything up to and including its first colon is then dropped.
            String srcUriPath = Uri.parse(srcPath).getPath();
            String targetUriPath = Uri.parse(subTask.getBasePath()).getPath();
            if (TextUtils.equals(targetUriPath, srcUriPath)) {
                resolved = sourceFile.getName();
            } else {
                String subPath;
                if (targetUriPath != null) {
                    String targetParent = new File(targetUriPath).getParent();
                    if (targetParent != null) {
                        subPath = srcUriPath.substring(targetParent.length());
                    } else {
                        subPath = null;
                    }
                    // A basePath URI with no path, or one whose path has no parent, yields an
                    // empty string here instead of failing.
                    if (subPath == null) {
                        subPath = "";
                    }
                } else {
                    subPath = "";
                }
                // 移除冒号及其之前的部分
                int colonIndex = StringsKt.indexOf(subPath, ":", 0, false);
                if (colonIndex >= 0) {
                    subPath = subPath.substring(colonIndex + 1);
                }
                resolved = subPath;
            }
        } else if (TextUtils.equals(srcPath, subTask.getBasePath())) {
            resolved = ((NetworkFile) sourceFile).getName();
        } else {
            NetworkFile.Companion netCompanion = NetworkFile.companion;
            NetworkFile targetNet = netCompanion.fromPath(subTask.getBasePath());
            if (targetNet != null) {
                FileItem netRoot = targetNet.getParentFile();
                if (netRoot != null) {
                    resolved = srcPath.substring(netRoot.getAbsolutePath().length());
                } else {
                    resolved = null;
                }
            } else {
                resolved = null;
            }
        }

        // Falls back to what getDirName returns for the source path when a branch could not work
        // out a relative path, for example when splitCloudPath fails.
        if (resolved == null) {
            resolved = com.blankj.utilcode.util.FileUtils.getDirName(srcPath);
        }

        // 确保相对路径以斜杠开头
        return !StringsKt.startsWith(resolved, "/", false) ? "/" + resolved : resolved;
    }

    /**
     * Handles the RENAME conflict mode. It searches for a free "name(n)" target next to the
     * conflicting one, starting at n = 1. Local targets (paths starting with "/") are tested as
     * files on disk; cloud, SMB/FTP and document targets are tested by building a sibling of the
     * relative path kept in parentPath. When the conflicting target is a folder, every SubTask
     * under originalDestination is redirected into the renamed folder. Returns a Destination for
     * the free name, or null when no candidate could be built.
     */
    private final Destination resolveRenameTarget(String originalDestination, Destination targetInfo) {
        String path = targetInfo.getPath();
        String fileExtension;
        // Leading dots are stripped before the extension is taken, so a hidden name such as
        // ".nomedia" is judged by the rest of its name.
        if (StringsKt.startsWith(path, "/", false)) {
            String fileName = new File(targetInfo.getPath()).getName();
            fileExtension = FileUtil.getFileExtension(stripLeadingDots(fileName));
        } else if (targetInfo.getParentPath() != null) {
            String originalName = new File(targetInfo.getParentPath()).getName();
            fileExtension = FileUtil.getFileExtension(stripLeadingDots(originalName));
        } else {
            fileExtension = null;
        }

        Destination renamedInfo = null;
        int counter = 0;
        FileItem resultFile;
        // 依次尝试 name(1)、name(2)… 直到找到不存在的目标
        do {
            // Each pass rebuilds the candidate from the original name, so "report.pdf" gives
            // "report(1).pdf", then "report(2).pdf", and so on. From the second pass on, any "(n)"
            // suffix already in the original name is cut off first by stripCopySuffix.
            ++counter;
            String tmpPath = targetInfo.getPath();
            if (StringsKt.startsWith(tmpPath, "/", false)) {
                String targetName;
                if (TextUtils.isEmpty(fileExtension)) {
                    String assertName = com.blankj.utilcode.util.FileUtils.getFileName(targetInfo.getPath());
                    StringBuilder sb = new StringBuilder();
                    if (counter > 1) {
                        assertName = stripCopySuffix(assertName);
                    }
                    targetName = sb.append(assertName).append('(').append(counter).append(')').toString();
                } else {
                    String assertName = com.blankj.utilcode.util.FileUtils.getFileNameNoExtension(targetInfo.getPath());
                    StringBuilder sb = new StringBuilder();
                    if (counter > 1) {
                        assertName = stripCopySuffix(assertName);
                    }
                    targetName = sb.append(assertName).append('(').append(counter).append(").").append(fileExtension).toString();
                }

                // The local candidate is a sibling of the conflicting target, in the same
                // directory.
                String siblingPath = com.blankj.utilcode.util.FileUtils.getDirName(targetInfo.getPath()) + targetName;
                resultFile = new LocalFile(siblingPath);
            } else {
                String tmpName;
                if (TextUtils.isEmpty(fileExtension)) {
                    String assertName = targetInfo.getParentPath();
                    if (assertName == null) {
                        assertName = "";
                    }
                    StringBuilder sb = new StringBuilder();
                    if (counter > 1) {
                        assertName = stripCopySuffix(assertName);
                    }
                    tmpName = sb.append(assertName).append('(').append(counter).append(')').toString();
                } else {
                    String assertName = FileUtil.removeExtension(targetInfo.getParentPath());
                    StringBuilder sb = new StringBuilder();
                    if (counter > 1) {
                        assertName = stripCopySuffix(assertName);
                    }
                    tmpName = sb.append(assertName).append('(').append(counter).append(").").append(fileExtension).toString();
                }

                String storagePath = targetInfo.getPath();
                // A "*" in the path marks a cloud location. A continue jumps to the while test, so
                // an existing sibling means another pass and a null one ends the loop.
                if (StringsKt.contains(storagePath, "*", false)) {
                    CloudFile sibling = CloudFile.companion.fromPath(storagePath + tmpName);
                    resultFile = sibling;
                    if (resultFile == null || sibling.exists()) {
                        continue;
                    }
                    // renamedInfo keeps the base location in path and the renamed relative path in
                    // parentPath, the same layout prepareDestination produces for non-local
                    // targets.
                    renamedInfo = new Destination(targetInfo.getPath(), com.blankj.utilcode.util.FileUtils.getFileName(tmpName));
                    renamedInfo.setParentPath(tmpName);
                } else if (NetworkUtils.isSmbOrFtpPath(storagePath)) {
                    NetworkFile sibling = NetworkFile.companion.fromPath(storagePath + tmpName);
                    resultFile = sibling;
                    if (resultFile == null || sibling.exists()) {
                        continue;
                    }
                    renamedInfo = new Destination(targetInfo.getPath(), com.blankj.utilcode.util.FileUtils.getFileName(tmpName));
                    renamedInfo.setParentPath(tmpName);
                } else {
                    // Document targets are searched relative to a tree URI, or to a
                    // single-document URI when the path already is a document URI.
                    MyApplication.AppHelper helper1 = MyApplication.helper;
                    DocumentFile safFile1 = DocumentFile.fromSingleUri(helper1.getApp(), Uri.parse(storagePath));
                    DocumentFile safFile2 = DocumentFile.fromTreeUri(helper1.getApp(), Uri.parse(storagePath));
                    Uri docUri;
                    if (!DocumentsContract.isDocumentUri(helper1.getApp(), Uri.parse(storagePath))) {
                        docUri = safFile2.getUri();
                    } else {
                        docUri = safFile1.getUri();
                    }

                    // A found sibling ends this pass with resultFile set, and the while test
                    // repeats the search if it still exists. Otherwise the free name is kept in
                    // renamedInfo.
                    Uri siblingUri = FileOps.findFileByPath(docUri, tmpName);
                    if (siblingUri != null) {
                        resultFile = new UriDocumentFile(siblingUri);
                        continue;
                    }
                    renamedInfo = new Destination(targetInfo.getPath(), new File(tmpName).getName());
                    renamedInfo.setParentPath(tmpName);
                }
                // Clearing resultFile lets the while test end the loop once a free non-local name
                // is stored in renamedInfo.
                resultFile = null;
            }
        } while (resultFile != null && resultFile.exists());

        // Rebuilds the conflicting original target so its kind can be checked; the SubTasks inside
        // it need new targets only when it is a directory.
        FileItem originalFile;
        if (StringsKt.startsWith(targetInfo.getPath(), "/", false)) {
            originalFile = new LocalFile(targetInfo.getPath());
        } else if (StringsKt.contains(targetInfo.getPath(), "*", false)) {
            originalFile = CloudFile.companion.fromPath(targetInfo.getPath());
        } else if (NetworkUtils.isSmbOrFtpPath(targetInfo.getPath())) {
            originalFile = NetworkFile.companion.fromPath(targetInfo.getPath());
        } else {
            String storagePath = targetInfo.getPath();
            MyApplication.AppHelper helper1 = MyApplication.helper;
            DocumentFile safFile1 = DocumentFile.fromSingleUri(helper1.getApp(), Uri.parse(storagePath));
            DocumentFile safFile2 = DocumentFile.fromTreeUri(helper1.getApp(), Uri.parse(storagePath));
            Uri docUri;
            if (!DocumentsContract.isDocumentUri(helper1.getApp(), Uri.parse(storagePath))) {
                docUri = safFile2.getUri();
            } else {
                docUri = safFile1.getUri();
            }
            Uri originalUri = FileOps.findFileByPath(docUri, targetInfo.getParentPath());
            if (originalUri != null) {
                originalFile = new UriDocumentFile(originalUri);
            } else {
                originalFile = null;
            }
        }

        // 处理重命名后目录下的子任务
        if (originalFile != null && originalFile.isDirectory()) {
            // Iterates a snapshot of the list. The basePath check accepts both plain "/" and
            // encoded "%2F" separators. Appending the separator to both sides also matches the
            // basePath item itself, while rejecting names that merely share a prefix, such as "A2"
            // against "A".
            Iterator<SubTask> iterator = new ArrayList<>(this.getSubTasks()).iterator();
            while (iterator.hasNext()) {
                SubTask subTask = iterator.next();
                if (!StringsKt.startsWith(subTask.getBasePath() + "/", originalDestination + "/", false)
                        && !StringsKt.startsWith(subTask.getBasePath() + "%2F", originalDestination + "%2F", false)) {
                    continue;
                }
                // Local rename: each source path has originalDestination replaced by the renamed
                // target. With basePath "/sdcard/A" renamed to "/storage/X/A(1)", source
                // "/sdcard/A/b.txt" gets target path "/storage/X/A(1)/b.txt". The result is
                // URI-decoded and later used as-is by prepareDestination.
                if (resultFile != null) {
                    // For a cloud basePath only the in-account parts are swapped, using the third
                    // element of splitCloudPath for both the basePath and the source.
                    if (StringsKt.contains(originalDestination, "*", false)) {
                        CloudFile.Companion cloudCompanion = CloudFile.companion;
                        Triple<Account, String, String> destInfo = cloudCompanion.splitCloudPath(originalDestination);
                        if ((destInfo != null ? destInfo.getThird() : null) != null) {
                            String sourcePath = subTask.getSource().getAbsolutePath();
                            Triple<Account, String, String> sourceInfo = cloudCompanion.splitCloudPath(sourcePath);
                            if ((sourceInfo != null ? sourceInfo.getThird() : null) != null) {
                                String newPath = resultFile.getAbsolutePath();
                                subTask.setTargetPath(Uri.decode(StringsKt.replace(sourceInfo.getThird(), destInfo.getThird(), newPath, false)));
                            }
                        }
                        continue;
                    }
                    String relativePathSik = subTask.getSource().getAbsolutePath();
                    String newPath = resultFile.getAbsolutePath();
                    subTask.setTargetPath(Uri.decode(StringsKt.replace(relativePathSik, originalDestination, newPath, false)));
                    continue;
                }

                // Non-local rename: the base location becomes the Destination's path, turned into
                // a tree URI for document targets that are not document URIs yet.
                String parentPath = renamedInfo.getPath();
                if (!NetworkUtils.isSmbOrFtpPath(parentPath) && !StringsKt.contains(parentPath, "*", false)) {
                    MyApplication.AppHelper helper1 = MyApplication.helper;
                    if (!DocumentsContract.isDocumentUri(helper1.getApp(), Uri.parse(parentPath))) {
                        parentPath = DocumentFile.fromTreeUri(helper1.getApp(), Uri.parse(parentPath)).getUri().toString();
                    }
                }
                String childPath = subTask.getSource().getAbsolutePath().substring(originalDestination.length());
                String relativePathSik = Uri.decode(childPath);
                Destination destination = new Destination();
                // The relative path is the renamed parentPath plus the source's remainder below
                // originalDestination. Renamed "/A(1)" and a source ending in "/b.txt" below the
                // basePath give "/A(1)/b.txt".
                destination.setParentPath(renamedInfo.getParentPath() + relativePathSik);
                destination.setDirectory(subTask.getSource().isDirectory());
                destination.setName(com.blankj.utilcode.util.FileUtils.getFileName(relativePathSik));
                destination.setPath(parentPath);
                subTask.setDestination(destination);
                // Setting targetPath makes prepareDestination return this stored Destination
                // instead of computing a new one.
                subTask.setTargetPath(parentPath);
            }
        }

        // 构造重命名后的目标路径信息
        return resultFile != null
                ? new Destination(resultFile.getAbsolutePath(), new File(resultFile.getAbsolutePath()).getName())
                : renamedInfo;
    }

    /**
     * Works out where the current SubTask goes. A targetPath set by a rename wins. Otherwise the
     * relative path from path() is joined to the task destination, or to the SubTask's default
     * destination when the task destination is empty. Local results carry the full absolute path;
     * content, cloud and SMB/FTP results keep the base location in path and the relative path in
     * parentPath for the writer to join.
     */
    private final Destination prepareDestination(SubTask subTask) {
        String relativePath;
        // 若子任务已指定目标路径，直接使用
        if (!TextUtils.isEmpty(subTask.getTargetPath())) {
            // With a stored Destination, the rename's name and parentPath are kept, and only the
            // base location comes from targetPath.
            if (subTask.getDestination() != null) {
                Destination renamed = subTask.getDestination();
                relativePath = subTask.getTargetPath();
                String destName = renamed.getName();
                Destination updatedInfo = new Destination(relativePath, destName);
                updatedInfo.setParentPath(renamed.getParentPath());
                return updatedInfo;
            } else {
                relativePath = subTask.getTargetPath();
                return new Destination(relativePath, null);
            }
        }
        // 计算相对路径
        relativePath = this.path(subTask);
        String finalDestPath;

        // An empty task destination lets each SubTask name its own target through
        // defaultDestination.
        if (this.destination.length() == 0 && subTask.getDefaultDestination() != null) {
            finalDestPath = subTask.getDefaultDestination();
        } else {
            finalDestPath = this.destination;
        }

        // 处理安卓系统限制目录（需通过 SAF 访问）
        if (FileUtil.isRestrictedAndroidDir(finalDestPath)) {
            // Restricted Android folders are reached as documents, so the path is swapped for its
            // document URI when one exists and the content branch below then handles it.
            Uri safUri = FileUtil.getDocumentUri(finalDestPath);
            if (safUri != null) {
                finalDestPath = safUri.toString();
            }
        }

        // 根据不同存储类型构造最终目标路径
        if (StringsKt.startsWith(finalDestPath, "content://", false)) {
            // For document targets the name is the last segment of the relative path. copyItem
            // resolves the child under this URI from parentPath.
            String destName = new File(relativePath).getName();
            Destination updatedInfo = new Destination(finalDestPath, destName);
            updatedInfo.setParentPath(relativePath);
            return updatedInfo;
        } else if (StringsKt.contains(finalDestPath, "*", false)) {
            String destName = com.blankj.utilcode.util.FileUtils.getFileName(relativePath);
            Destination updatedInfo = new Destination(finalDestPath, destName);
            updatedInfo.setParentPath(relativePath);
            return updatedInfo;
        } else if (NetworkUtils.isSmbOrFtpPath(finalDestPath)) {
            String destName = com.blankj.utilcode.util.FileUtils.getFileName(relativePath);
            Destination updatedInfo = new Destination(finalDestPath, destName);
            updatedInfo.setParentPath(relativePath);
            return updatedInfo;
        } else if (StringsKt.startsWith(finalDestPath, FileUtil.safeFolderDir, false)) {
            // Safe-folder targets go under "data" and a folder named by the current milliseconds,
            // taken at each call, followed by the relative path.
            String encryptedPath = finalDestPath + "/data/" + System.currentTimeMillis() + relativePath;
            return new Destination(new File(encryptedPath).getAbsolutePath(), null);
        } else {
            // A trailing slash is dropped because the relative path already starts with one:
            // "/storage/X/" and "/A/b.txt" give "/storage/X/A/b.txt".
            if (StringsKt.endsWith(finalDestPath, "/", false)) {
                finalDestPath = finalDestPath.substring(0, finalDestPath.length() - 1);
            }

            String fullPath = finalDestPath + relativePath;
            return new Destination(new File(fullPath).getAbsolutePath(), null);
        }
    }

    /**
     * Must run once per SubTask. Raising completedCount moves getCurrentSubTask to the next index,
     * and submitStep queues the next runStep. Paths that return without calling it, such as the
     * space-error return in copyItem, stop the chain.
     */
    private final void finishCurrent() {
        ++this.completedCount;
        TransferDispatcher.postStarted(this);
        this.submitStep();
    }

    /**
     * Logs under the "Copy" tag with MoveFailed or CopyFailed and sends the exception to crash
     * reporting.
     */
    private final void reportFailure(Exception exception, boolean isMove) {
        LoggerFactory.getLogger("Copy").error(exception, isMove ? "MoveFailed" : "CopyFailed");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * Removes leading dots but keeps at least one character: "..x" becomes "x", and "..." becomes
     * "." because the loop stops at length 1.
     */
    private final String stripLeadingDots(String name) {
        if (!StringsKt.startsWith(name, ".", false)) {
            return name;
        }
        while (StringsKt.startsWith(name, ".", false) && name.length() >= 2) {
            name = name.substring(1);
        }
        return name;
    }

    /**
     * Copies through FileChannels using the shared buffer. Each chunk read is written and added to
     * bytesCopied unless the task is canceled; on cancel, the source path is recorded in
     * writtenFiles and the loop stops. At most every 500 ms, speed is recomputed in bytes per
     * second from the time since the start: 10,000,000 bytes after 4,000 ms give 2,500,000.
     */
    private final void copyChannel(FileChannel readableByteChannel, FileChannel writableByteChannel, FileCopyTask task) throws IOException {
        SubTask subTask = task.getCurrentSubTask();
        ((Buffer) buffer).clear();
        while (true) {
            int read = readableByteChannel.read(buffer);
            if (read == -1) {
                break;
            }
            if (!task.isCanceled()) {
                ((Buffer) buffer).flip();
                writableByteChannel.write(buffer);
                task.bytesCopied += (long) read;
                ((Buffer) buffer).clear();
                long currentTime = System.currentTimeMillis();
                // lastUpdateTime is shared by all copy loops and listeners, so progress events and
                // speed refreshes stay at most one per 500 ms across them.
                if (currentTime - this.lastUpdateTime >= 500L) {
                    this.speed = (long) (task.bytesCopied * 1000.0 / (currentTime - getStartTime()));
                    TransferDispatcher.postFinished(task);
                    TransferDispatcher.postRemoved(task);
                    this.lastUpdateTime = currentTime;
                }
                continue;
            }
            addWrittenFile(subTask.getSource().getAbsolutePath());
            break;
        }
        // Posts progress once at the end, whether the copy finished or was canceled, then closes
        // both channels.
        TransferDispatcher.postProgress(task);
        writableByteChannel.close();
        readableByteChannel.close();
    }

    /**
     * Copies or creates one SubTask's target and then calls finishCurrent. Writers are tried in
     * order: plain File access, the encrypted safe folder, a direct document move in move mode,
     * document URIs, SMB/FTP paths, and cloud storage, the last chosen by a "*" in the task
     * destination. A break out of the done block lands on the finishCurrent at the end, and early
     * returns call finishCurrent themselves. Exceptions are sorted into fail reasons in the catch
     * before falling through to it.
     */
    private final void copyItem(SubTask subTask, Destination dest) {
        // Fixes the start time on the first item, so speed always has a base.
        getStartTime();
        try {
            done:
            {
                if (TextUtils.isEmpty(this.storageRoot)) {
                    this.storageRoot = StorageUtils.getPrimaryStoragePath();
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // Below API 23, and on API 30 and up with all-files access for non-content paths,
                // a writable storage volume allows plain File writes even outside the primary
                // storage root.
                boolean directWrite = sdkInt < 23 && FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(dest.getPath()));
                if (!directWrite && sdkInt >= 30 && Environment.isExternalStorageManager()) {
                    String destPath = dest.getPath();
                    if (!StringsKt.startsWith(destPath, "content://", false)
                            && FileUtils.canWriteToDir(PermissionUI.findStorageVolumePath(dest.getPath()))) {
                        directWrite = true;
                    }
                }
                final FileItem source = subTask.getSource();
                // A SubTask without a source is counted as done and passed over.
                if (source == null) {
                    this.finishCurrent();
                    return;
                }

                // Plain File writes are used only outside restricted Android folders and the safe
                // folder; those are handled as documents and as encrypted files.
                boolean inStorageRoot = this.storageRoot != null
                        && StringsKt.startsWith(dest.getPath(), this.storageRoot, false);
                // 可直接通过 File 写入的目标
                if ((inStorageRoot || directWrite) && !FileUtil.isRestrictedAndroidDir(dest.getPath())
                        && !StringsKt.startsWith(dest.getPath(), FileUtil.safeFolderDir, false)) {
                    String targetPath = dest.getPath();
                    // A null target path ends the item without any write.
                    if (targetPath != null) {
                        File targetFile = new File(targetPath);

                        if (Objects.equals(dest.getPath(), source.getAbsolutePath())) { // 自覆盖时，直接增加进度
                            this.finishCurrent();
                            return;
                        }

                        TransferDispatcher.postCanceled(this);
                        if (source.isFile()) {
                            // Parent folders are added to createdItems only when mkdirs actually
                            // created them, so folders that existed before are never listed as
                            // created.
                            File parentFile = targetFile.getParentFile();
                            if (parentFile != null && !parentFile.exists() && parentFile.mkdirs()) {
                                this.createdItems.add(new Pair<>(source.getAbsolutePath(), parentFile.getAbsolutePath()));
                            }

                            // An existing target is overwritten in place and not recorded as
                            // created. In move mode the source counts as done once the target
                            // exists.
                            if (targetFile.exists()) {
                                this.copyToLocalFile(source, targetFile);
                                if (this.mode == 2 && targetFile.exists()) {
                                    this.completedPaths.add(source.getAbsolutePath());
                                }
                                break done;
                            }
                            // If createNewFile fails, nothing is copied and the item still
                            // finishes.
                            if (targetFile.createNewFile()) {
                                this.createdItems.add(new Pair<>(source.getAbsolutePath(), dest.getPath()));
                                this.copyToLocalFile(subTask.getSource(), targetFile);
                                if (this.mode == 2 && targetFile.exists()) {
                                    this.completedPaths.add(source.getAbsolutePath());
                                }
                            }
                            break done;
                        }
                        // Folders are only created here. In move mode an empty source folder is
                        // done at once, while a non-empty one is marked done later by
                        // markParentsCompleted once all its children are done.
                        if (targetFile.mkdirs()) {
                            this.createdItems.add(new Pair<>(source.getAbsolutePath(), dest.getPath()));
                            if (this.mode == 2) {
                                FileItem[] children = source.listFiles();
                                if (children == null || children.length == 0) {
                                    this.completedPaths.add(source.getAbsolutePath());
                                }
                            }
                        }
                        break done;
                    }
                    this.finishCurrent();
                    return;
                }

                // 目标位于保险箱目录：加密写入
                if (StringsKt.startsWith(this.destination, FileUtil.safeFolderDir, false)) {
                    // This branch is chosen by the task destination, not by dest.getPath(). The
                    // source is written through the EncryptedFile output and recorded in
                    // SafeFolderDao. It counts as done in both copy and move mode.
                    File targetFile = new File(dest.getPath());
                    File parentFile = targetFile.getParentFile();
                    if (parentFile != null && !parentFile.exists() && parentFile.mkdirs()) {
                        this.createdItems.add(new Pair<>(source.getAbsolutePath(), parentFile.getAbsolutePath()));
                    }

                    InputStream input = this.openInputStream(source);
                    if (input != null) {
                        EncryptedFile encryptedFile = EncryptedFileOpener.INSTANCE.openEncryptedFile(targetFile);
                        if (encryptedFile != null) {
                            FileOutputStream output = encryptedFile.openFileOutput();
                            this.createdItems.add(new Pair<>(source.getAbsolutePath(), targetFile.getAbsolutePath()));
                            this.copyStream(input, output);
                            SafeFolderDao.getInstance().addEntry(source.getAbsolutePath(), targetFile.getAbsolutePath());
                            this.completedPaths.add(source.getAbsolutePath());
                            TransferDispatcher.postProgress(this);
                        } else {
                            // Without an encrypted target, the opened input is closed and nothing
                            // is written.
                            IoUtils.closeQuietly(input);
                        }
                    }
                    break done;
                }

                cloudTarget:
                {
                    // A "*" in the task destination marks cloud storage and skips straight to the
                    // cloud section.
                    if (StringsKt.contains(this.destination, "*", false)) {
                        break cloudTarget;
                    }

                    if (!NetworkUtils.isSmbOrFtpPath(this.destination)) {
                        TransferDispatcher.postCanceled(this);

                        if (this.mode == 2 && this.canMoveDirectly(subTask.getSource(), dest)) { // 同一存储内直接移动
                            // The whole folder moved with this item, so every SubTask below it, by
                            // "/" or "%2F", is marked skipped.
                            for (SubTask other : this.subTasks) {
                                String otherPath = other.getSource().getAbsolutePath();
                                if (!StringsKt.startsWith(otherPath, source.getAbsolutePath() + "/", false)) {
                                    String otherPath2 = other.getSource().getAbsolutePath();
                                    if (!StringsKt.startsWith(otherPath2, source.getAbsolutePath() + "%2F", false)) {
                                        continue;
                                    }
                                }
                                other.setSkipped(true);
                            }
                            this.finishCurrent();
                            return;
                        }

                        boolean isNew;
                        Uri targetUri;
                        // Document targets: parentUri is the base as a tree URI, or as a
                        // single-document URI. The child is looked up first through createdItems,
                        // then by path, and is created under its parent when the candidate does
                        // not exist yet.
                        if (StringsKt.startsWith(dest.getPath(), "content://", false)) {
                            Uri destUri = Uri.parse(dest.getPath());
                            MyApplication.AppHelper helper = MyApplication.helper;
                            DocumentFile singleFile = DocumentFile.fromSingleUri(helper.getApp(), destUri);
                            DocumentFile treeFile = DocumentFile.fromTreeUri(helper.getApp(), destUri);
                            Uri parentUri;
                            if (!DocumentsContract.isDocumentUri(helper.getApp(), destUri) && treeFile != null) {
                                parentUri = treeFile.getUri();
                            } else if (singleFile != null) {
                                parentUri = singleFile.getUri();
                            } else {
                                parentUri = null;
                            }
                            if (parentUri != null) {
                                targetUri = this.findChildDocumentUri(parentUri, dest.getParentPath());
                                String directoryMime = "vnd.android.document/directory";
                                if (targetUri == null) {
                                    targetUri = FileOps.findFileByPath(parentUri, dest.getParentPath());
                                    isNew = true;
                                } else {
                                    UriDocumentFile existing = new UriDocumentFile(targetUri);
                                    if (existing.exists()) {
                                        isNew = false;
                                    } else {
                                        // The document is created in the URI's parent, with the
                                        // directory MIME type for folders or a type taken from the
                                        // file name otherwise. A failure leaves targetUri null for
                                        // the createPath fallback below.
                                        String parent = UriUtils.extractParentPath(existing.getAbsolutePath());
                                        if (parent != null) {
                                            try {
                                                targetUri = DocumentsContract.createDocument(helper.getApp().getContentResolver(),
                                                        Uri.parse(parent),
                                                        source.isDirectory()
                                                                ? "vnd.android.document/directory"
                                                                : FileUtil.getMimeType(dest.getParentPath()),
                                                        com.blankj.utilcode.util.FileUtils.getFileName(dest.getParentPath()));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                targetUri = null;
                                            }
                                        } else {
                                            targetUri = null;
                                        }
                                        isNew = true;
                                    }
                                }
                                // An existing target longer than the source file is deleted and
                                // created again, so the new content goes into an empty document.
                                if (targetUri != null) {
                                    UriDocumentFile existing = new UriDocumentFile(targetUri);
                                    // 已存在的目标比源文件大时删除后重新创建
                                    if (source.isFile() && source.length() < new UriDocumentFile(targetUri).length()
                                            && existing.delete()) {
                                        String parent = UriUtils.extractParentPath(existing.getAbsolutePath());
                                        if (parent != null) {
                                            try {
                                                targetUri = DocumentsContract.createDocument(MyApplication.helper.getApp()
                                                                .getContentResolver(), Uri.parse(parent),
                                                        !source.isDirectory() ? FileUtil.getMimeType(dest.getParentPath()) : directoryMime,
                                                        com.blankj.utilcode.util.FileUtils.getFileName(dest.getParentPath()));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Last resort: createPath builds the whole relative path under
                                // parentUri, as a folder when the source is not a file.
                                if (targetUri == null) {
                                    targetUri = FileOps.createPath(parentUri, dest.getParentPath(), !source.isFile());
                                }
                            } else {
                                targetUri = null;
                                isNew = true;
                            }
                        } else {
                            // Non-content targets here are local paths the plain File branch did
                            // not take; they are reached through a document tree URI.
                            if (Objects.equals(dest.getPath(), source.getAbsolutePath())) {
                                this.finishCurrent();
                                return;
                            }
                            targetUri = FileOps.findTreeUri(dest.getPath());
                            if (targetUri != null) {
                                UriDocumentFile existing = new UriDocumentFile(targetUri);
                                // As above, a longer existing target is deleted.
                                // getOrCreateDocument then makes a fresh one, while isNew stays
                                // false.
                                if (source.isFile() && source.length() < existing.length() && existing.delete()) {
                                    targetUri = null;
                                }
                                isNew = false;
                            } else {
                                isNew = true;
                            }
                            if (targetUri == null) {
                                targetUri = FileOps.getOrCreateDocument(new File(dest.getPath()), source.isFile());
                            }
                        }

                        // Only targets this item created are recorded, so an overwritten existing
                        // document is not listed in createdItems.
                        if (targetUri != null) {
                            if (isNew) {
                                this.createdItems.add(new Pair<>(source.getAbsolutePath(), targetUri.toString()));
                            }
                            FileItem current = subTask.getSource();
                            if (current.isFile()) {
                                if (Objects.equals(dest.getPath(), current.getAbsolutePath())) {
                                    this.finishCurrent();
                                    return;
                                }
                                this.updateDocument(current, targetUri);
                                if (this.mode == 2 && new UriDocumentFile(targetUri).exists()) {
                                    this.completedPaths.add(current.getAbsolutePath());
                                }
                                break done;
                            }
                            if (this.mode == 2 && new UriDocumentFile(targetUri).exists()) {
                                FileItem[] children = current.listFiles();
                                if (children == null || children.length == 0) {
                                    this.completedPaths.add(current.getAbsolutePath());
                                }
                            }
                            break done;
                        }

                        // No document could be found or created. The task enters ERROR, the
                        // failure is logged and tracked with device make, model and target path,
                        // and the source is recorded in writtenFiles; the chain still moves on to
                        // the next SubTask.
                        this.setState(TaskState.ERROR);
                        LoggerFactory.getLogger("Copy").error("Document is null");
                        if (this.mode == 2) {
                            Analytics.trackEvent("MoveFailed", "Document is null;" + com.blankj.utilcode.util.DeviceUtils.getManufacturer() + "-"
                                    + com.blankj.utilcode.util.DeviceUtils.getModel() + ";" + dest.getPath());
                        } else {
                            Analytics.trackEvent("CopyFailed", "Document is null;" + com.blankj.utilcode.util.DeviceUtils.getManufacturer() + "-"
                                    + com.blankj.utilcode.util.DeviceUtils.getModel() + ";" + dest.getPath());
                        }
                        this.addWrittenFile(source.getAbsolutePath());
                        this.finishCurrent();
                        return;
                    }

                    // 局域网目标
                    String networkPath = dest.getPath() + dest.getParentPath();
                    // The SMB/FTP target is the base location joined with the relative path.
                    NetworkFile targetFile = NetworkFile.companion.fromPath(networkPath);
                    if (targetFile == null) {
                        break done;
                    }
                    TransferDispatcher.postCanceled(this);
                    if (Objects.equals(targetFile.getAbsolutePath(), source.getAbsolutePath())) {
                        this.finishCurrent();
                        return;
                    }
                    String targetName = dest.getName();
                    // Existence is read before writing, so only newly made targets go into
                    // createdItems.
                    boolean isNew = !targetFile.exists();
                    // Folders are created by name through mkdirs on the target. In move mode a
                    // created folder counts as done at once.
                    if (!source.isFile()) {
                        if (targetFile.mkdirs(targetName)) {
                            if (isNew) {
                                this.createdItems.add(new Pair<>(source.getAbsolutePath(), targetFile.getAbsolutePath()));
                            }
                            TransferDispatcher.postRemoved(this);
                            if (this.mode == 2) {
                                this.completedPaths.add(source.getAbsolutePath());
                            }
                        }
                        break done;
                    }
                    InputStream input = this.openInputStream(source);
                    if (input == null) {
                        break done;
                    }
                    if (isNew) {
                        this.createdItems.add(new Pair<>(source.getAbsolutePath(), targetFile.getAbsolutePath()));
                    }
                    // The output stream closes through try-with-resources; copyStream has already
                    // closed the input through its channel.
                    try (OutputStream output = targetFile.getLanFile().getFileSystem().openOutputStream(targetFile.getPath())) {
                        if (output != null) {
                            this.copyStream(input, output);
                            IoUtils.closeQuietly(input);
                            TransferDispatcher.postProgress(this);
                            if (this.mode == 2) {
                                this.completedPaths.add(source.getAbsolutePath());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A read failure starting with ENOENT is retried by a fresh copyItem call
                        // after this SubTask's bytes are taken back out of bytesCopied. That call
                        // finishes the item, so this one returns without finishCurrent. After six
                        // retries, the error goes to the outer catch.
                        if (e.getMessage() != null
                                && StringsKt.startsWith(e.getMessage(), "read failed: ENOENT (No such file or directory)", false)) {
                            int count = this.retryCount;
                            if (count <= 5) {
                                this.retryCount = count + 1;
                                this.bytesCopied -= subTask.getBytesDone();
                                subTask.setBytesDone(0L);
                                this.copyItem(subTask, dest);
                                return;
                            }
                        }
                        throw e;
                    }
                    break done;
                }

                // 云端目标
                String cloudPath = dest.getPath() + dest.getParentPath();
                CloudFile.Companion cloudCompanion = CloudFile.companion;
                // The split gives the account, a second element used as the parent ID for
                // top-level items, and the account path. A missing split or storage ends the item
                // without writing.
                Triple<Account, String, String> cloudInfo = cloudCompanion.splitCloudPath(cloudPath);
                if (cloudInfo == null) {
                    break done;
                }
                Account account = cloudInfo.getFirst();
                CloudStorage storage = CloudStorage.factory.get(account);
                if (storage == null) {
                    break done;
                }
                // Folders created earlier in this task are looked up by relative path in
                // renamedPaths, so a child lands in its new folder only if that folder's SubTask
                // ran first. Top-level items and misses use the destination's own ID.
                String relativePath = this.path(subTask);
                String trimmedPath = relativePath.substring(1);
                String parentId;
                if (StringsKt.contains(trimmedPath, "/", false)) {
                    String parentPath = FileUtils.getDirNameWithoutSlash(relativePath);
                    HashMap<String, String> map = this.getRenamedPaths();
                    parentId = map.get(parentPath);
                } else {
                    parentId = null;
                }
                if (TextUtils.isEmpty(parentId)) {
                    parentId = cloudInfo.getSecond();
                }
                TransferDispatcher.postCanceled(this);
                // Copying an item onto itself is finished with no change.
                CloudFile existing = cloudCompanion.fromPath(cloudPath);
                if (existing != null && Objects.equals(existing.getAbsolutePath(), source.getAbsolutePath())) {
                    this.finishCurrent();
                    return;
                }
                String targetName = dest.getName();
                if (source.isFile()) {
                    String mimeType = FileUtil.getMimeType(targetName);
                    app.cloud.CloudFile entry;
                    boolean copiedInCloud;
                    // 同一账号内直接在云端复制
                    if (source instanceof CloudFile && (entry = ((CloudFile) source).getEntry()) != null
                            && Objects.equals(account, entry.getAccount())) {
                        // Within one account, the storage copies the file by ID. bytesCopied jumps
                        // by the whole length, and speed is recomputed from it at once.
                        CloudStorage entryStorage = entry.getStorage();
                        entryStorage.copyFile(entry.getId(), targetName, parentId);
                        this.speed = (long) ((this.bytesCopied += ((CloudFile) source).length()) * 1000.0
                                / (System.currentTimeMillis() - this.getStartTime()));
                        TransferDispatcher.postProgress(this);
                        TransferDispatcher.postRemoved(this);
                        if (this.mode == 2) {
                            this.completedPaths.add(source.getAbsolutePath());
                        }
                        copiedInCloud = true;
                    } else {
                        copiedInCloud = false;
                    }
                    if (!copiedInCloud) {
                        final InputStream input = this.openInputStream(source);
                        if (input != null) {
                            try {
                                // Upload progress arrives as a running byte total, and the change
                                // since the last report is added to bytesCopied. On cancel, the
                                // source is recorded and the input closed.
                                storage.uploadFile(targetName, source.length(), input, mimeType, parentId, new CloudStorage.ProgressListener() {
                                    @Override
                                    public void onBytes(long bytes) {
                                        if (FileCopyTask.this.isCanceled()) {
                                            FileCopyTask.this.addWrittenFile(source.getAbsolutePath());
                                            IoUtils.closeQuietly(input);
                                            return;
                                        }
                                        long delta = bytes - subTask.getBytesDone();
                                        subTask.setBytesDone(bytes);
                                        FileCopyTask.this.setBytesCopied(FileCopyTask.this.getBytesCopied() + delta);
                                        long currentTime = System.currentTimeMillis();
                                        if (currentTime - FileCopyTask.this.lastUpdateTime >= 500L) {
                                            long copied = FileCopyTask.this.getBytesCopied();
                                            FileCopyTask.this.speed = (long) (copied * 1000.0
                                                    / (currentTime - FileCopyTask.this.getStartTime()));
                                            TransferDispatcher.postFinished(FileCopyTask.this);
                                            TransferDispatcher.postRemoved(FileCopyTask.this);
                                            FileCopyTask.this.lastUpdateTime = currentTime;
                                        }
                                    }
                                }, source instanceof CloudFile);
                                IoUtils.closeQuietly(input);
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (e.getMessage() != null
                                        && StringsKt.startsWith(e.getMessage(), "read failed: ENOENT (No such file or directory)", false)) {
                                    // Same ENOENT retry as for SMB/FTP targets, up to six times,
                                    // with the SubTask's bytes taken back first.
                                    int count = this.retryCount;
                                    if (count <= 5) {
                                        this.retryCount = count + 1;
                                        this.bytesCopied -= subTask.getBytesDone();
                                        subTask.setBytesDone(0L);
                                        this.copyItem(subTask, dest);
                                        return;
                                    }
                                }
                                throw e;
                            }
                            TransferDispatcher.postProgress(this);
                            if (this.mode == 2) {
                                this.completedPaths.add(source.getAbsolutePath());
                            }
                        }
                        IoUtils.closeQuietly(input);
                    }
                    break done;
                }
                // Folders are created in storage, and the returned ID is stored under the folder's
                // relative path so its children can find their parent.
                String folderId = storage.createFolder(targetName, parentId);
                if (!TextUtils.isEmpty(folderId)) {
                    HashMap<String, String> map = this.getRenamedPaths();
                    map.put(relativePath, folderId);
                    TransferDispatcher.postRemoved(this);
                    if (this.mode == 2) {
                        FileItem[] children = source.listFiles();
                        if (children == null || children.length == 0) {
                            this.completedPaths.add(source.getAbsolutePath());
                        }
                    }
                }
                break done;
            }
        } catch (Exception e) {
            // Any failure sets ERROR, which is ignored when the task is already canceled, and is
            // reported. Space errors post SPACE_INSUFFICIENT and return without finishCurrent, so
            // no later SubTask runs.
            e.printStackTrace();
            this.setState(TaskState.ERROR);
            FirebaseCrashlytics.getInstance().recordException(e);
            if ((e instanceof IOException || e instanceof ErrnoException) && e.getMessage() != null) {
                if (StringsKt.contains(e.getMessage(), "No space left on device", false)) {
                    TransferDispatcher.postError(this.failReason = TransferListener.TransferError.SPACE_INSUFFICIENT, this);
                    return;
                }
                if (StringsKt.contains(e.getMessage(), "insufficient_space", false)) {
                    TransferDispatcher.postError(this.failReason = TransferListener.TransferError.SPACE_INSUFFICIENT, this);
                    return;
                }
            }
            // An unknown host shows a message on the main thread, does not record the source, and
            // lets the chain continue.
            if (e instanceof UnknownHostException) {
                MyApplication.helper.getApp().runOnMainThread(() -> ToastUtils2.show(R.string.nm));
            } else {
                // A SecurityException releases the permission held for the destination URI, and an
                // SMB denial only sets the fail reason. Every other error is logged and tracked
                // with device make, model, message and target path.
                if (e instanceof SecurityException) {
                    FileOps.releasePermission(FileOps.pathToUri(dest.getPath()));
                } else if (e instanceof SmbDenyException) {
                    this.failReason = TransferListener.TransferError.REMOTE_ACCESS_DENY;
                } else if (this.mode == 2) {
                    this.reportFailure(e, true);
                    Analytics.trackEvent("MoveFailed",
                            com.blankj.utilcode.util.DeviceUtils.getManufacturer() + "-" + com.blankj.utilcode.util.DeviceUtils.getModel() + ";"
                                    + e.getMessage() + ";" + dest.getPath());
                } else {
                    this.reportFailure(e, false);
                    Analytics.trackEvent("CopyFailed",
                            com.blankj.utilcode.util.DeviceUtils.getManufacturer() + "-" + com.blankj.utilcode.util.DeviceUtils.getModel() + ";"
                                    + e.getMessage() + ";" + dest.getPath());
                }
                this.addWrittenFile(subTask.getSource().getAbsolutePath());
            }
        }
        // Single exit for every break out of the done block and for handled errors that did not
        // return.
        this.finishCurrent();
    }

    // 同级节点全部完成后，把父目录也标记为完成
    private final void markParentsCompleted(String path) {
        // Stops at once while the path is still pending. Otherwise the path's node in
        // dependencyGraph is found; when every sibling is in completedPaths, the parent is added
        // and checked the same way, climbing until a sibling is missing or there is no parent.
        // With x and y inside A, completing both adds A, and then A's siblings are checked.
        Iterator<String> pendingIterator = this.pendingPaths.iterator();
        while (pendingIterator.hasNext()) {
            if (Objects.equals(pendingIterator.next(), path)) {
                return;
            }
        }
        PathNode pathNode = this.dependencyGraph;
        if (pathNode != null) {
            TreeNode<String> findByValue = pathNode.findByValue(path);
            if (findByValue != null) {
                Iterator<TreeNode<String>> iterator = findByValue.getSiblings().iterator();
                boolean allCompleted = true;
                while (iterator.hasNext()) {
                    TreeNode<String> nextTreeNode = iterator.next();
                    if (!this.completedPaths.contains(nextTreeNode.getValue())) {
                        allCompleted = false;
                        break;
                    }
                }
                if (allCompleted) {
                    TreeNode<String> parent = findByValue.getParent();
                    if (parent == null) {
                        return;
                    }
                    String value = parent.getValue();
                    this.completedPaths.add(value);
                    markParentsCompleted(value);
                }
            }
        }
    }

    /** path lies below folder, in a plain path ("/") or an encoded document path ("%2F"). */
    private static boolean isBelow(String path, String folder) {
        // A path equal to folder is not below it; skipCurrentItem checks equality separately.
        return StringsKt.startsWith(path, folder + "/", false) || StringsKt.startsWith(path, folder + "%2F", false);
    }

    /**
     * One step of the chain, run on the executor. With a current SubTask, it hands skipped items
     * to skipCurrentItem, resolves the target as a FileItem to test for a conflict, and chooses
     * processCurrent, moveCurrent, skipCurrentItem or a queued event. With none left, it runs the
     * completion pass over completedPaths and posts the final event.
     */
    private static final void runStep(FileCopyTask task) {
        SubTask subTask = task.getCurrentSubTask();
        String previous = null;
        if (subTask != null) {
            if (subTask.isSkipped()) {
                task.skipCurrentItem();
                return;
            }
            // Each SubTask starts with a fresh retry budget.
            task.retryCount = 0;
            Destination dest = task.prepareDestination(subTask);
            String destPath = dest.getPath();
            FileItem target;
            // The target FileItem is built only to test existence. Document children are found as
            // in copyItem, and a SecurityException during the search counts as no target.
            if (StringsKt.startsWith(destPath, "content://", false)) {
                MyApplication.AppHelper helper = MyApplication.helper;
                DocumentFile singleFile = DocumentFile.fromSingleUri(helper.getApp(), Uri.parse(destPath));
                DocumentFile treeFile = DocumentFile.fromTreeUri(helper.getApp(), Uri.parse(destPath));
                Uri parentUri;
                if (!DocumentsContract.isDocumentUri(helper.getApp(), Uri.parse(destPath))) {
                    parentUri = treeFile.getUri();
                } else {
                    parentUri = singleFile.getUri();
                }
                Uri childUri = task.findChildDocumentUri(parentUri, dest.getParentPath());
                if (childUri == null) {
                    try {
                        childUri = FileOps.findFileByPath(parentUri, dest.getParentPath());
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (childUri != null) {
                    target = new UriDocumentFile(childUri);
                } else {
                    target = null;
                }
            } else if (StringsKt.contains(destPath, "*", false)) {
                target = CloudFile.companion.fromPath(destPath + dest.getParentPath());
            } else if (NetworkUtils.isSmbOrFtpPath(destPath)) {
                target = NetworkFile.companion.fromPath(destPath + dest.getParentPath());
            } else {
                target = new LocalFile(destPath);
            }
            // Moving an item onto itself finishes it with nothing done and removes it from
            // pendingPaths.
            if (task.mode == 2) {
                FileItem source = subTask.getSource();
                if (source == null) {
                    task.finishCurrent();
                    return;
                }
                if (Objects.equals(source.getAbsolutePath(), destPath)
                        || target != null && Objects.equals(source.getAbsolutePath(), target.getAbsolutePath())) {
                    task.pendingPaths.remove(source.getAbsolutePath());
                    task.pending = false;
                    task.finishCurrent();
                    return;
                }
                // 不能移动到自身的子目录
                if (isBelow(destPath, source.getAbsolutePath())) {
                    // A destination below the source, by "/" or "%2F", stops the task in ERROR
                    // with MOVE_TO_SUB_DIR and without finishing the item.
                    task.setState(TaskState.ERROR);
                    TransferDispatcher.postError(task.failReason = TransferListener.TransferError.MOVE_TO_SUB_DIR, task);
                    return;
                }
            }
            if (target != null && target.exists()) {
                ConflictMode conflict = task.conflictMode;
                if (conflict == ConflictMode.SKIP) {
                    task.skipCurrentItem();
                } else if (conflict == ConflictMode.RENAME) {
                    task.moveCurrent();
                } else if (conflict == ConflictMode.OVERWRITE) {
                    task.processCurrent();
                } else {
                    TransferDispatcher.postQueued(task);
                }
            } else {
                // No conflict: the item is copied or moved to its computed destination.
                task.processCurrent();
            }
        } else {
            // sorted() returns a copy, so markParentsCompleted may add to completedPaths during
            // this loop. The first path and both sides of each change of parent are checked:
            // ["/A/x", "/A/y", "/B/z"] checks "/A/x", then "/B/z" and "/A/y".
            for (String path : CollectionsKt.sorted(task.completedPaths)) {
                if (previous == null) {
                    task.markParentsCompleted(path);
                } else if (!FileUtils.isSameParent(path, previous)) {
                    task.markParentsCompleted(path);
                    task.markParentsCompleted(previous);
                }
                previous = path;
            }
            TransferDispatcher.postReady(task);
            // While fewer items are finished than fileCount, more SubTasks are expected and the
            // executor stays running.
            if (task.completedCount >= task.fileCount) {
                task.executor.shutdown();
            }
        }
    }

    /**
     * Tries FileOps.moveFile instead of a copy, from API 24 on. It is refused for cloud and
     * network sources, for local sources going to a content URI, for document sources going to a
     * plain path, and when the plain target equals the source. The target is the destination
     * document, or the tree URI found for getDirNameWithoutSlash of a plain destination path. A
     * false result makes copyItem copy the item instead.
     */
    private final boolean canMoveDirectly(FileItem source, Destination dest) {
        boolean isCloud = source instanceof CloudFile;
        boolean result = false;
        if (!isCloud && !(source instanceof NetworkFile) && Build.VERSION.SDK_INT >= 24) {
            boolean isLocal = source instanceof LocalFile;
            Uri targetUri = null;
            if (isLocal && StringsKt.startsWith(dest.getPath(), "content://", false)) {
                return false;
            }
            if (source instanceof UriDocumentFile && !StringsKt.startsWith(dest.getPath(), "content://", false)) {
                return false;
            }
            Uri sourceUri;
            if (isLocal) {
                try {
                    sourceUri = FileOps.findDocumentUri(((LocalFile) source).toJavaFile());
                } catch (Exception e) {
                    e.printStackTrace();
                    sourceUri = null;
                }
            } else {
                sourceUri = new UriDocumentFile(Uri.parse(source.getAbsolutePath())).getUri();
            }
            if (sourceUri == null) {
                return false;
            }
            if (StringsKt.startsWith(dest.getPath(), "content://", false)) {
                Uri destUri = Uri.parse(dest.getPath());
                MyApplication.AppHelper helper = MyApplication.helper;
                DocumentFile singleFile = DocumentFile.fromSingleUri(helper.getApp(), destUri);
                DocumentFile treeFile = DocumentFile.fromTreeUri(helper.getApp(), destUri);
                if (!DocumentsContract.isDocumentUri(helper.getApp(), destUri) && treeFile != null) {
                    targetUri = treeFile.getUri();
                } else if (singleFile != null) {
                    targetUri = singleFile.getUri();
                }
            } else {
                if (Objects.equals(dest.getPath(), source.getAbsolutePath())) {
                    return false;
                }
                targetUri = FileOps.findTreeUri(FileUtils.getDirNameWithoutSlash(dest.getPath()));
            }
            if (targetUri != null) {
                result = FileOps.moveFile(sourceUri, targetUri);
            }
            return result;
        }
        return result;
    }

    /**
     * Writes one source into an existing document. A cloud file of length 0 is skipped, leaving
     * the document empty. A local safe-folder file is decrypted when it opens as encrypted; other
     * documents are read through the ContentResolver, and network files through the LAN file
     * system. ENOENT failures on the non-network path are retried up to six times, with the
     * SubTask's bytes taken back first.
     */
    private final void updateDocument(FileItem source, Uri uri) throws IOException {
        if (source instanceof CloudFile) {
            CloudFile cloudFile = (CloudFile) source;
            if (cloudFile.length() == 0L) {
                return;
            }
            OutputStream output = MyApplication.helper.getApp().getContentResolver().openOutputStream(uri);
            downloadCloudFile(cloudFile, output);
            IoUtils.closeQuietly(output);
        } else if (!(source instanceof NetworkFile)) {
            InputStream input;
            if (source instanceof LocalFile) {
                LocalFile localFile = (LocalFile) source;
                if (StringsKt.startsWith(localFile.getAbsolutePath(), FileUtil.safeFolderDir, false)) {
                    EncryptedFile encryptedFile = EncryptedFileOpener.INSTANCE.openEncryptedFile(localFile.toJavaFile());
                    if (encryptedFile != null) {
                        try {
                            input = encryptedFile.openFileInput();
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            input = null;
                        }
                    } else {
                        input = null;
                    }
                } else {
                    input = null;
                }
                // Reached for plain local files and for safe-folder files that do not open as
                // encrypted, whose raw bytes are then copied.
                if (input == null) {
                    input = new FileInputStream(localFile.toJavaFile());
                }
            } else {
                ContentResolver contentResolver = MyApplication.helper.getApp().getContentResolver();
                input = contentResolver.openInputStream(Uri.parse(source.getAbsolutePath()));
            }
            try (OutputStream output = MyApplication.helper.getApp().getContentResolver().openOutputStream(uri)) {
                copyStream(input, output);
                IoUtils.closeQuietly(input);
            } catch (IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null
                        && StringsKt.startsWith(e.getMessage(), "read failed: ENOENT (No such file or directory)", false)) {
                    int count = this.retryCount;
                    if (count <= 5) {
                        this.retryCount = count + 1;
                        SubTask current = getCurrentSubTask();
                        this.bytesCopied -= current.getBytesDone();
                        current.setBytesDone(0L);
                        updateDocument(source, uri);
                        return;
                    }
                }
                throw e;
            }
        } else {
            NetworkFile networkFile = (NetworkFile) source;
            InputStream input = networkFile.getLanFile().getFileSystem().openInputStream(networkFile.getPath());
            if (input != null) {
                copyStream(input, MyApplication.helper.getApp().getContentResolver().openOutputStream(uri));
            }
        }
    }

    /**
     * Streams a cloud entry into output, reporting progress by bytes or by percent. Entries
     * reporting isFolder() are exported with a MIME type instead of downloaded. Any failure,
     * including an unknown host, is passed on to the caller.
     */
    private final void downloadCloudFile(CloudFile cloudFile, OutputStream output) throws IOException {
        SubTask subTask = getCurrentSubTask();
        app.cloud.CloudFile entry = cloudFile.getEntry();
        if (entry != null) {
            CloudStorage storage = entry.getStorage();
            if (storage != null) {
                // The listener turns both kinds of report into a running byte total; onPercent
                // scales the entry size, so 0.25 of 2,000,000 bytes gives 500,000. Deltas against
                // bytesDone feed bytesCopied. On cancel, the output is closed, the source is
                // recorded, and postReady is sent.
                CloudStorage.ProgressListener listener = new CloudStorage.ProgressListener() {
                    @Override
                    public void onBytes(long bytes) {
                        super.onBytes(bytes);
                        if (FileCopyTask.this.isCanceled()) {
                            IoUtils.closeQuietly(output);
                            FileCopyTask.this.addWrittenFile(subTask.getSource().getAbsolutePath());
                            TransferDispatcher.postReady(FileCopyTask.this);
                            return;
                        }
                        updateProgress(bytes);
                    }

                    // Shared by both callbacks; the null check covers a call while no SubTask is
                    // current.
                    private void updateProgress(long bytes) {
                        if (subTask != null) {
                            long delta = bytes - subTask.getBytesDone();
                            subTask.setBytesDone(bytes);
                            FileCopyTask.this.setBytesCopied(FileCopyTask.this.getBytesCopied() + delta);
                        }
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - FileCopyTask.this.lastUpdateTime >= 500L) {
                            long copied = FileCopyTask.this.getBytesCopied();
                            FileCopyTask.this.speed = (long) (copied * 1000.0 / (currentTime - FileCopyTask.this.getStartTime()));
                            TransferDispatcher.postFinished(FileCopyTask.this);
                            TransferDispatcher.postRemoved(FileCopyTask.this);
                            FileCopyTask.this.lastUpdateTime = currentTime;
                        }
                    }

                    @Override
                    public void onPercent(double percent) {
                        super.onPercent(percent);
                        if (FileCopyTask.this.isCanceled()) {
                            IoUtils.closeQuietly(output);
                            FileCopyTask.this.addWrittenFile(subTask.getSource().getAbsolutePath());
                            TransferDispatcher.postReady(FileCopyTask.this);
                            return;
                        }
                        updateProgress((long) (entry.getSize() * percent));
                    }
                };
                try {
                    if (entry.isFolder()) {
                        storage.exportFile(entry.getId(), entry.drivePrivateToMimeType(), output, listener);
                    } else {
                        storage.downloadFile(entry.getId(), output, listener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    /**
     * Stream form of copyChannel, with the same cancel check, progress and 500 ms speed refresh.
     * Returns without reading when there is no current SubTask. Closing channels made by
     * Channels.newChannel also closes the wrapped streams, so both streams are closed here after
     * the loop.
     */
    private final void copyStream(InputStream input, OutputStream output) throws IOException {
        SubTask subTask = getCurrentSubTask();
        if (subTask == null) {
            return;
        }
        ReadableByteChannel readableByteChannel = Channels.newChannel(input);
        WritableByteChannel writableByteChannel = Channels.newChannel(output);
        ((Buffer) buffer).clear();
        while (true) {
            int read = readableByteChannel.read(buffer);
            if (read == -1) {
                break;
            }
            if (!isCanceled()) {
                ((Buffer) buffer).flip();
                writableByteChannel.write(buffer);
                this.bytesCopied += (long) read;
                ((Buffer) buffer).clear();
                long currentTime = System.currentTimeMillis();
                if (currentTime - this.lastUpdateTime >= 500L) {
                    this.speed = (long) (this.bytesCopied * 1000.0 / (currentTime - getStartTime()));
                    TransferDispatcher.postFinished(this);
                    TransferDispatcher.postRemoved(this);
                    this.lastUpdateTime = currentTime;
                }
                continue;
            }
            addWrittenFile(subTask.getSource().getAbsolutePath());
            break;
        }
        TransferDispatcher.postProgress(this);
        readableByteChannel.close();
        writableByteChannel.close();
    }

    // 去掉名称中的 "(n)" 序号及其后的内容
    private final String stripCopySuffix(String str) {
        if (StringsKt.contains(str, "(", false) && StringsKt.contains(str, ")", false)) {
            int startIndex = StringsKt.lastIndexOf(str, "(", StringsKt.getLastIndex(str), false);
            int endIndex = StringsKt.lastIndexOf(str, ")", StringsKt.getLastIndex(str), false);
            if (startIndex >= 0 && startIndex < endIndex) {
                str = str.substring(0, startIndex);
            }
        }
        return str;
    }

    public final ArrayList<String> getPendingPaths() {
        return this.pendingPaths;
    }

    public final ArrayList<String> getCompletedPaths() {
        return this.completedPaths;
    }

    public final long getSize() {
        return this.size;
    }

    public final long getSpeed() {
        long speed = this.speed;
        // Values below 0 or above 1 GiB per second are reported as 0. A zero elapsed time makes
        // the double division infinite, and the long cast turns that into Long.MAX_VALUE, which
        // this also hides.
        return speed < 0L || speed > 1073741824L ? 0L : speed;
    }

    /**
     * Set lazily on first call, so the clock starts with the first copyItem rather than when the
     * task is built.
     */
    public final long getStartTime() {
        if (this.startTime == 0L) {
            this.startTime = System.currentTimeMillis();
        }
        return this.startTime;
    }

    public final TaskState getState() {
        return this.state;
    }

    public final List<SubTask> getSubTasks() {
        return this.subTasks;
    }

    public final String getCurrentName() {
        return this.currentName;
    }

    public final ConflictMode getConflictMode() {
        return this.conflictMode;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final boolean isCanceled() {
        return this.state == TaskState.CANCELED;
    }

    public final boolean isCancelable() {
        return this.cancelable;
    }

    public final boolean isError() {
        return this.state == TaskState.ERROR;
    }

    /**
     * Copies the current SubTask to its computed destination, writing over any existing target.
     * When canceled, it only posts postReady, which ends the chain.
     */
    public final void processCurrent() {
        if (this.isCanceled()) {
            TransferDispatcher.postReady(this);
            return;
        }
        this.pending = false;
        SubTask task = getCurrentSubTask();
        if (task != null) {
            this.copyItem(task, this.prepareDestination(task));
        }
    }

    /**
     * Copies the current SubTask under a free "(n)" name found by resolveRenameTarget. When none
     * is found, it returns without copying or finishing the item.
     */
    public final void moveCurrent() {
        if (this.isCanceled()) {
            TransferDispatcher.postReady(this);
            return;
        }
        this.pending = false;
        SubTask targetSrc = getCurrentSubTask();
        if (targetSrc != null) {
            Destination targetDest = this.prepareDestination(targetSrc);
            Destination renamedDest = this.resolveRenameTarget(targetSrc.getBasePath(), targetDest);
            if (renamedDest != null) {
                this.copyItem(targetSrc, renamedDest);
            }
        }
    }

    /**
     * 2 selects move behavior throughout this class; any other value copies.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Also sets the index of the current SubTask.
     */
    public final void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public final void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public final void setBytesCopied(long bytesCopied) {
        this.bytesCopied = bytesCopied;
    }

    public final void setDestination(String destination) {
        this.destination = destination;
    }

    public final boolean isCopyHere() {
        return this.copyHere;
    }

    public final void setCopyHere(boolean copyHere) {
        this.copyHere = copyHere;
    }

    public final void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public final void setPendingPaths(ArrayList<String> pendingPaths) {
        this.pendingPaths = pendingPaths;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setDependencyGraph(PathNode dependencyGraph) {
        this.dependencyGraph = dependencyGraph;
    }

    /**
     * Creates the list on first use; the same path may be added more than once.
     */
    public final void addWrittenFile(String filePath) {
        if (this.writtenFiles == null) {
            this.writtenFiles = new ArrayList<>();
        }
        this.writtenFiles.add(filePath);
    }

    /**
     * A canceled task keeps its CANCELED state when a later failure tries to set ERROR.
     */
    public final void setState(TaskState state) {
        if (this.state == TaskState.CANCELED && state == TaskState.ERROR) {
            return;
        }
        this.state = state;
    }

    public final void addSubTask(SubTask subRecord) {
        this.subTasks.add(subRecord);
    }

    public final void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public final void setConflictMode(ConflictMode conflictMode) {
        this.conflictMode = conflictMode;
    }

    /**
     * Skips the current SubTask and removes it from pendingPaths. For a folder, every SubTask
     * whose basePath equals or lies below the source is marked skipped. Its size is added to
     * bytesCopied, so total progress still reaches the task size. When canceled, it does nothing,
     * which leaves the chain stopped.
     */
    public final void skipCurrentItem() {
        if (isCanceled()) {
            return;
        }

        SubTask task = getCurrentSubTask();
        if (task != null) {
            this.pendingPaths.remove(task.getSource().getAbsolutePath());
            // Children are matched by their basePath, not by their own source path.
            if (task.getSource().isDirectory()) {
                for (SubTask other : getSubTasks()) {
                    if (other.getBasePath() != null) {
                        String basePath = other.getBasePath();
                        String sourcePath = task.getSource().getAbsolutePath();
                        if (basePath.equals(sourcePath) || isBelow(basePath, sourcePath)) {
                            other.setSkipped(true);
                        }
                    }
                }
            }
            this.bytesCopied += task.getSize();
        }
        this.finishCurrent();
    }

    /**
     * Queues the next runStep. When canceled, it posts postReady instead and the chain ends.
     */
    public final void submitStep() {
        if (this.isCanceled()) {
            TransferDispatcher.postReady(this);
            return;
        }
        FileCopyTask task = this;
        this.executor.execute(() -> runStep(task));
    }

    /**
     * Copies any source kind into a local File. Plain local files go through FileChannels; empty
     * non-folder cloud files are skipped; network and document sources are streamed. Retries share
     * retryCount, up to six per SubTask.
     */
    public final void copyToLocalFile(FileItem source, File target) throws IOException, GeneralSecurityException {
        if (source instanceof LocalFile) {
            LocalFile localFile = (LocalFile) source;
            // Files inside the safe folder are stored encrypted and are decrypted on the way out.
            // Nothing is written when one does not open as encrypted.
            if (StringsKt.startsWith(localFile.getAbsolutePath(), FileUtil.safeFolderDir, false)) {
                EncryptedFile encryptedFile = EncryptedFileOpener.INSTANCE.openEncryptedFile(localFile.toJavaFile());
                if (encryptedFile != null) {
                    try (FileInputStream input = encryptedFile.openFileInput();
                         FileOutputStream output = new FileOutputStream(target)) {
                        copyStream(input, output);
                    } catch (GeneralSecurityException ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }
                return;
            }
            // The two file streams' channels copy through the shared buffer, and
            // try-with-resources closes the streams even when the copy fails.
            try (FileInputStream input = new FileInputStream(localFile.toJavaFile());
                 FileOutputStream output = new FileOutputStream(target)) {
                FileChannel inChannel = input.getChannel();
                FileChannel outChannel = output.getChannel();
                copyChannel(inChannel, outChannel, this);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                // A FileNotFoundException is retried only while both the source and the target
                // still exist.
                if (localFile.exists() && target.exists()) {
                    int count = this.retryCount;
                    if (count <= 5) {
                        this.retryCount = count + 1;
                        copyToLocalFile(source, target);
                        return;
                    }
                }
                throw ex;
            }
            return;
        }
        if (source instanceof CloudFile) {
            CloudFile cloudFile = (CloudFile) source;
            // A zero-length cloud file leaves the new local file empty; entries that report
            // isFolder are still exported.
            if (cloudFile.length() == 0L) {
                app.cloud.CloudFile entry = cloudFile.getEntry();
                if (!entry.isFolder()) {
                    return;
                }
            }
            FileOutputStream output = new FileOutputStream(target);
            downloadCloudFile(cloudFile, output);
            IoUtils.closeQuietly(output);
        } else if (source instanceof NetworkFile) {
            NetworkFile networkFile = (NetworkFile) source;
            InputStream input = networkFile.getLanFile().getFileSystem().openInputStream(networkFile.getPath());
            if (input != null) {
                copyStream(input, new FileOutputStream(target));
            }
        } else {
            // Document sources are streamed through the ContentResolver, with the ENOENT retry
            // that first takes the SubTask's bytes back out of bytesCopied.
            try {
                ContentResolver contentResolver = MyApplication.helper.getApp().getContentResolver();
                copyStream(contentResolver.openInputStream(Uri.parse(source.getAbsolutePath())), new FileOutputStream(target));
            } catch (IOException ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null
                        && StringsKt.startsWith(ex.getMessage(), "read failed: ENOENT (No such file or directory)", false)) {
                    int count = this.retryCount;
                    if (count <= 5) {
                        this.retryCount = count + 1;
                        SubTask current = getCurrentSubTask();
                        this.bytesCopied -= current.getBytesDone();
                        current.setBytesDone(0L);
                        copyToLocalFile(source, target);
                        return;
                    }
                }
                throw ex;
            }
        }
    }

    /**
     * Maps a folder's relative path, as built by path(), to the ID of the cloud folder this task
     * created for it.
     */
    public final HashMap<String, String> getRenamedPaths() {
        if (this.renamedPaths == null) {
            this.renamedPaths = new HashMap<>();
        }
        return this.renamedPaths;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getCompletedCount() {
        return this.completedCount;
    }

    public final int getFileCount() {
        return this.fileCount;
    }

    @Override
    public String toString() {
        return "TaskRecord{size=" + this.size + ", current=" + this.bytesCopied + ", count=" + this.fileCount + ", completedCount=" + this.completedCount + ", id='" + this.taskId + "', destination='" + this.destination + "', code=" + this.mode + ", state=" + this.state + "}";
    }

    /**
     * Second elements of createdItems, in the order they were recorded.
     */
    public final ArrayList<String> getCreatedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        Iterator<Pair<String, String>> iterator = this.createdItems.iterator();
        while (iterator.hasNext()) {
            paths.add(iterator.next().getSecond());
        }
        return paths;
    }

    /**
     * The live list of source path and created target pairs.
     */
    public final ArrayList<Pair<String, String>> getCreatedItems() {
        return this.createdItems;
    }

    public final long getBytesCopied() {
        return this.bytesCopied;
    }

    /**
     * Returns subTasks.get(completedCount). Past the end it returns null, and sets COMPLETED when
     * completedCount has reached fileCount and the task is neither canceled nor failed. With
     * fileCount 3 and three SubTasks, index 3 completes the task; with two SubTasks and index 2,
     * it returns null with the state unchanged.
     */
    public final SubTask getCurrentSubTask() {
        int index = this.completedCount;
        if (index >= this.getSubTasks().size()) {
            // A list shorter than fileCount means more SubTasks are expected, so the task is not
            // complete yet.
            if (index < this.fileCount) {
                return null;
            }
            if (!isCanceled() && !isError()) {
                this.setState(TaskState.COMPLETED);
            }
            return null;
        }
        return this.getSubTasks().get(index);
    }

    public final String getDestination() {
        return this.destination;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * One item to copy: its source, the top-level path it was selected under, its size and
     * progress, and an optional target override set by a rename.
     */
    public static final class SubTask {
        /**
         * The selected top-level item this source belongs to, equal to the source for that item
         * itself. path() measures relative paths from its parent, and skip and rename match other
         * SubTasks against it.
         */
        private String basePath;
        /**
         * Added to bytesCopied in full when the SubTask is skipped.
         */
        private long size;
        /**
         * Running total from cloud progress listeners. It is subtracted from bytesCopied before a
         * retry so retried bytes are not counted twice.
         */
        private long bytesDone;
        private FileItem source;
        /**
         * Set by resolveRenameTarget. When non-empty, prepareDestination uses it instead of
         * computing a path.
         */
        private String targetPath;
        /**
         * Set for items inside a skipped folder or a folder moved directly; runStep passes them to
         * skipCurrentItem.
         */
        private boolean skipped;
        /**
         * Stored alongside targetPath by a folder rename, so the name and relative path carry into
         * prepareDestination.
         */
        private Destination destination;
        private String label;
        /**
         * Used only when the task destination is empty.
         */
        private String defaultDestination;

        public final long getBytesDone() {
            return this.bytesDone;
        }

        public final FileItem getSource() {
            return this.source;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getBasePath() {
            return this.basePath;
        }

        public final String getTargetPath() {
            return this.targetPath;
        }

        public final long getSize() {
            return this.size;
        }

        public final Destination getDestination() {
            return this.destination;
        }

        public final String getDefaultDestination() {
            return this.defaultDestination;
        }

        public final boolean isSkipped() {
            return this.skipped;
        }

        public final void setSkipped(boolean skipped) {
            this.skipped = skipped;
        }

        public final void setBytesDone(long bytesDone) {
            this.bytesDone = bytesDone;
        }

        public final void setSource(FileItem source) {
            this.source = source;
        }

        public final void setLabel(String label) {
            this.label = label;
        }

        public final void setBasePath(String basePath) {
            this.basePath = basePath;
        }

        public final void setTargetPath(String targetPath) {
            this.targetPath = targetPath;
        }

        public final void setSize(long size) {
            this.size = size;
        }

        public final void setDestination(Destination destination) {
            this.destination = destination;
        }

        public final void setDefaultDestination(String defaultDestination) {
            this.defaultDestination = defaultDestination;
        }
    }

    /**
     * For local targets, path is the full target. For document, cloud and SMB/FTP targets, path is
     * the base location and parentPath the relative path below it; cloud and network writers join
     * the two by string concatenation and create items under name.
     */
    public static final class Destination {
        private String path;
        private String parentPath;
        private boolean directory;
        private String name;

        public Destination() {
        }

        public Destination(String path, String name) {
            this.path = path;
            this.name = name;
        }

        public final String getName() {
            return this.name;
        }

        public final String getParentPath() {
            return this.parentPath;
        }

        public final String getPath() {
            return this.path;
        }

        public final void setDirectory(boolean directory) {
            this.directory = directory;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        public final void setPath(String path) {
            this.path = path;
        }
    }
}
