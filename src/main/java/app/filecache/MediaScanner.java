/*
 * Builds and keeps a list of media folders for one storage type by combining a JSON cache on disk,
 * paths queued by callers and a MediaStore query, then hands the result to listeners and an
 * EventBus event. requestScan or requestScanInternal queue runScan on a single-thread executor.
 * runScan first reuses or rescans cached folders through collectFolders, readCache,
 * loadCachedFolder and scanFolder, and publishes that partial list. It then asks groupByFolder and
 * queryMediaFiles for files in folders not yet seen, tops up each folder from its directory
 * listing, publishes the final list and writes it back with saveCache. The shared scannedPaths
 * set, keyed by lower-cased folder path, keeps a folder from being listed by both the cache pass
 * and the MediaStore pass.
 */
package app.filecache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

import app.db.HideDb;
import event.MediaRescanEvent;
import app.model.LocalFile;
import app.storage.AudioTrack;
import app.storage.Tracklist;
import app.util.AppSettings;
import app.util.CommonUtils;
import app.util.FileUtil;
import app.util.FileUtils;
import app.util.MediaStoreHelper;
import app.util.PrefStore;

import filemanger.manager.iostudio.manager.MyApplication;

import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses decide which file names count through acceptsPath, where the cache lives through
 * getCacheFileName, which MediaStore rows are queried through getSelection and getSelectionArgs,
 * and whether durations are read through supportsDuration; getStorageId keys the preferences, the
 * thread name and the value each track receives through setBitrate.
 */
public abstract class MediaScanner {
    /**
     * Companion object for MediaScanner.
     */
    public static final Companion Companion = new Companion();

    /**
     * Most recent list handed to publishResults; requestScanInternal republishes it at once when
     * useCache is set, and clearCache drops it so the next request waits for a scan.
     */
    private List<Tracklist> cachedFolders;

    /**
     * Set when a scan is requested while another is running; runScan clears it on start, and while
     * it is true publishResults ignores non-cache results, so a run overtaken by a newer request
     * does not publish its final list.
     */
    private boolean dirty;

    /**
     * Single-thread executor created on the first request, so all queued scans of this instance
     * run one after another.
     */
    private final Lazy executor;

    /**
     * Listeners told of each published result and of the end of each scan; the list is created on
     * first use.
     */
    private final Lazy listeners;

    /**
     * File paths queued by addPendingPath, merged into the folder list by collectFolders and then
     * cleared; kept lazy so collectFolders can skip the whole merge through isInitialized when
     * nothing was ever queued.
     */
    private final Lazy<HashSet<String>> pendingPaths;

    /**
     * Guards runScan: compareAndSet lets only one caller scan at a time, and requestScanInternal
     * reads it to decide whether to mark the current run dirty.
     */
    private AtomicBoolean running;

    /**
     * File entry for cache.
     */
    public static final class FileEntry {

        /**
         * File name only, without the folder; scanFolder matches it against directory entries and
         * toMediaFile appends it to the folder prefix.
         */
        private String name;

        /**
         * Modification time read from the cache key "t"; scanFolder reuses the entry only when it
         * equals the file's current lastModified.
         */
        private long lastModified;

        /**
         * Media duration read from the cache key "d"; toMediaFile copies it only when it is
         * positive.
         */
        private long duration;

        /**
         * Size read from the cache key "l"; -1 means the key was missing, and scanFolder then
         * fills it from the file before comparing, so such entries are matched on modification
         * time alone.
         */
        private long size = -1;

        public final long getDuration() {
            return this.duration;
        }

        public final long getSize() {
            return this.size;
        }

        public final long getLastModified() {
            return this.lastModified;
        }

        public final String getName() {
            return this.name;
        }

        public final void setDuration(long duration) {
            this.duration = duration;
        }

        public final void setSize(long size) {
            this.size = size;
        }

        public final void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public final void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Folder entry for cache.
     */
    public static final class FolderEntry {

        /**
         * Folder path read from "p"; readCache creates the entry only when this key is read, so
         * "m" and "ft" are kept only if they follow it.
         */
        private String path;

        /**
         * Folder modification time read from "ft", compared by collectFolders with the directory's
         * current value to choose between reuse and rescan.
         */
        private long lastModified;

        /**
         * Stays null until an "m" key is read; scanFolder then has no cached files to match, and
         * loadCachedFolder returns null.
         */
        private List<FileEntry> files;

        public final List<FileEntry> getFiles() {
            return this.files;
        }

        public final long getLastModified() {
            return this.lastModified;
        }

        public final String getPath() {
            return this.path;
        }

        public final void setFiles(List<FileEntry> list) {
            this.files = list;
        }

        public final void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public final void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Companion object for MediaScanner.
     */
    public static final class Companion {
        private Companion() {
        }
    }


    /**
     * The executor, listener list and pending set are built on first use; running starts false so
     * the first runScan proceeds.
     */
    public MediaScanner() {
        this.listeners = LazyKt.lazy(() -> createListenerList());
        this.executor = LazyKt.lazy(() -> createExecutor(this));
        this.pendingPaths = LazyKt.lazy(() -> createPendingPathSet());
        this.running = new AtomicBoolean(false);
    }



    /**
     * Filter for the top-up listing in runScan; it checks only the name, unlike
     * acceptsVisibleFile, which also asks HideDb about the folder.
     */
    private static final boolean acceptsFileName(MediaScanner mediaScanner, File dir, String name) {
        return mediaScanner.acceptsPath(name);
    }


    /**
     * Executor task queued after cached results were already published; it runs the same scan as
     * runScanNow.
     */
    private static final void runScanAfterCache(MediaScanner mediaScanner) {
        mediaScanner.runScan();
    }

    private static final void runScanNow(MediaScanner mediaScanner) {
        mediaScanner.runScan();
    }

    /**
     * Rebuilds one folder from its directory listing, reusing cached entries from folderEntry for
     * files whose modification time and size are unchanged and reading fresh data for the rest.
     * Returns null when the folder is hidden by the setting or by hiddenPaths, was already scanned
     * in this run, cannot be listed, or yields no tracks.
     */
    private final Tracklist scanFolder(String folderPath, Set<String> hiddenPaths, Set<String> scannedPaths, FolderEntry folderEntry, boolean showHidden) {
        if (!showHidden && CommonUtils.hasHiddenPathSegment(folderPath)) {
            return null;
        }
        // A fixed locale keeps lower-cased keys the same on every device, so folder paths are
        // compared case-insensitively in a stable way against scannedPaths and hiddenPaths.
        Locale locale = Locale.ENGLISH;
        String lowerCase = folderPath.toLowerCase(locale);
        if (scannedPaths.contains(lowerCase)) {
            return null;
        }
        // Added before the hiddenPaths check, so a hidden folder still counts as scanned and
        // queryMediaFiles later skips its files too.
        scannedPaths.add(lowerCase);
        if (hiddenPaths.contains(lowerCase)) {
            return null;
        }
        File file = new File(folderPath);
        long lastModified = file.lastModified();
        File[] listFiles = file.listFiles((dir, fileName) -> acceptsVisibleFile(this, dir, fileName));
        // listFiles gives null when the path is not a directory or cannot be read.
        if (listFiles == null) {
            return null;
        }
        ArrayList<AudioTrack> arrayList = new ArrayList<>(listFiles.length);
        HashMap<String, FileEntry> map = null;
        String folderPrefix = null;
        // Cached entries are indexed by file name so each directory entry is matched in one
        // lookup; names with a hidden segment are left out unless hidden files are shown.
        if (folderEntry.getFiles() != null) {
            List<FileEntry> files = folderEntry.getFiles();
            HashMap<String, FileEntry> map2 = new HashMap<>(files.size());
            List<FileEntry> files2 = folderEntry.getFiles();
            Iterator<FileEntry> it = files2.iterator();
            while (it.hasNext()) {
                FileEntry next = it.next();
                String entryName = next.getName();
                if (entryName != null && (showHidden || !CommonUtils.hasHiddenPathSegment(entryName))) {
                    map2.put(entryName, next);
                }
            }
            // The prefix always ends in one slash, e.g. "/sdcard/Music" and "/sdcard/Music/" both
            // give "/sdcard/Music/", so prefix plus name forms the file path.
            String entryPath = folderEntry.getPath();
            if (entryPath != null && StringsKt.endsWith(entryPath, "/", false)) {
                folderPrefix = folderEntry.getPath();
            } else {
                folderPrefix = folderEntry.getPath() + "/";
            }
            map = map2;
        }
        for (File child : listFiles) {
            if (child.isFile()
                    && (showHidden || !CommonUtils.hasHiddenPathSegment(child.getPath()))
                    && !HideDb.getInstance().isPathHidden(child.getPath())) {
                AudioTrack audioTrack = null;
                if (map != null) {
                    FileEntry fileEntry = map.get(child.getName());
                    if (fileEntry != null) {
                        // Size -1 marks an entry cached without "l"; filling it from the file
                        // makes the size test below pass, so only the modification time decides.
                        if (fileEntry.getSize() == -1) {
                            fileEntry.setSize(child.length());
                        }
                        // Example: an entry cached with t=1000 and l=5000, and a file now at
                        // lastModified 1000 and length 5000, is reused; a file rewritten at time
                        // 2000 falls through to a fresh track.
                        if (fileEntry.getLastModified() == child.lastModified() && fileEntry.getSize() == child.length() && folderPrefix != null) {
                            audioTrack = toMediaFile(folderPrefix, fileEntry);
                        }
                    }
                }
                AudioTrack audioTrack2 = audioTrack;
                if (audioTrack2 == null) {
                    // Fresh track: setLastModified receives the media duration and setDuration the
                    // file's modification time, the same pairing toMediaFile and saveCache use, so
                    // the values round-trip through the cache keys "d" and "t".
                    audioTrack2 = new AudioTrack();
                    audioTrack2.setName(child.getName());
                    audioTrack2.setPath(child.getAbsolutePath());
                    audioTrack2.setBitrate(getStorageId());
                    if (supportsDuration()) {
                        audioTrack2.setLastModified(MediaStoreHelper.getDuration(audioTrack2.getPath()));
                    }
                    audioTrack2.setSize(child.length());
                    audioTrack2.setDuration(child.lastModified());
                }
                String path = audioTrack2.getPath();
                String safeFolderPath = FileUtil.safeFolderDir;
                // Paths under FileUtil.safeFolderDir are never listed.
                if (!StringsKt.startsWith(path, safeFolderPath, false)) {
                    arrayList.add(audioTrack2);
                }
            }
        }
        if (arrayList.isEmpty()) {
            return null;
        }
        Tracklist tracklist = new Tracklist(file.getAbsolutePath(), file.getName(), arrayList, lastModified);
        // updateCurrent runs only on a folder that holds tracks.
        if (tracklist.getCount() > 0) {
            tracklist.updateCurrent();
            return tracklist;
        }
        return null;
    }


    /**
     * Listing filter for scanFolder: the name must pass acceptsPath and the listed folder itself
     * must not be hidden in HideDb; since dir is the same for every child, a folder hidden there
     * yields an empty array.
     */
    private static final boolean acceptsVisibleFile(MediaScanner mediaScanner, File dir, String name) {
        return mediaScanner.acceptsPath(name) && !HideDb.getInstance().isPathHidden(dir.getPath());
    }


    /**
     * Groups MediaStore files from folders not yet scanned into new Tracklist entries keyed by
     * lower-cased parent path. Because the query is sorted newest first, folders appear in the
     * order of their newest file. Returns null when the query yields nothing; the folders carry no
     * name, which runScan supplies later.
     */
    private final List<Tracklist> groupByFolder(Context context, Set<String> scannedPaths, boolean showHidden) {
        List<AudioTrack> queryMediaFiles = queryMediaFiles(context, scannedPaths, showHidden);
        if (queryMediaFiles == null || queryMediaFiles.isEmpty()) {
            return null;
        }
        List<Tracklist> arrayList = new ArrayList<>();
        HashMap<String, Tracklist> hashMap = new HashMap<>();
        for (AudioTrack audioTrack : queryMediaFiles) {
            String parent = new File(audioTrack.getPath()).getParent();
            if (parent != null) {
                Locale locale = Locale.ENGLISH;
                String lowerCase = parent.toLowerCase(locale);
                Tracklist folder = hashMap.get(lowerCase);
                if (folder == null) {
                    folder = new Tracklist(parent, null, new ArrayList<AudioTrack>(), new File(parent).lastModified());
                    String lowerCase2 = parent.toLowerCase(locale);
                    hashMap.put(lowerCase2, folder);
                    arrayList.add(folder);
                }
                if (folder != null) {
                    List<AudioTrack> list = folder.items;
                    if (list != null) {
                        list.add(audioTrack);
                    }
                }
            }
        }
        return arrayList;
    }


    /**
     * Reads file paths, and durations when supported, from the MediaStore files table with the
     * subclass's selection, newest first. Rows are skipped for the recycle bin, rootDir and
     * safeFolderDir, for missing files or directories, for hidden segments when hidden files are
     * off, for folders already in scannedPaths and for paths hidden in HideDb. Any exception ends
     * the read, and the tracks gathered so far are returned.
     */
    private final List<AudioTrack> queryMediaFiles(Context context, Set<String> scannedPaths, boolean showHidden) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<AudioTrack> list = new ArrayList<>();
        Uri uri = MediaStoreHelper.getFilesUri();
        // Without a files URI nothing can be queried; an empty list, not null, goes back, which
        // groupByFolder treats like no results.
        if (uri == null) {
            return list;
        }
        String[] projection = supportsDuration() ? new String[]{"_data", "duration"} : new String[]{"_data"};
        // try-with-resources closes the cursor even when the loop breaks or throws; a null cursor
        // just ends the loop.
        try (Cursor cursor = contentResolver.query(uri, projection, getSelection(), getSelectionArgs(), "date_modified DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Lets an interrupted scan thread stop early and keep what it already has.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                int columnIndex = cursor.getColumnIndex("_data");
                if (columnIndex < 0) {
                    continue;
                }
                String path = cursor.getString(columnIndex);
                if (StringsKt.startsWith(path, MediaStoreHelper.recycleBinPath, false)) {
                    continue;
                }
                if (StringsKt.startsWith(path, FileUtil.rootDir, false)) {
                    continue;
                }
                if (StringsKt.startsWith(path, FileUtil.safeFolderDir, false)) {
                    continue;
                }
                File file = new File(path);
                if (file.exists() && !file.isDirectory() && (showHidden || !CommonUtils.hasHiddenPathSegment(path))) {
                    String parent = file.getParent();
                    if (parent == null) {
                        continue;
                    }
                    Locale locale = Locale.ENGLISH;
                    String lowerCase = parent.toLowerCase(locale);
                    // Folders taken from the cache or from pending paths are skipped here, so
                    // their files are not listed twice.
                    if (scannedPaths.contains(lowerCase) || HideDb.getInstance().isPathHidden(path)) {
                        continue;
                    }
                    AudioTrack audioTrack = new AudioTrack();
                    audioTrack.setPath(path);
                    audioTrack.setDuration(file.lastModified());
                    audioTrack.setBitrate(getStorageId());
                    audioTrack.setSize(file.length());
                    if (supportsDuration()) {
                        // The duration column exists only when supportsDuration added it to the
                        // projection; runScan later reads durations again for these folders.
                        int durationIndex = cursor.getColumnIndex("duration");
                        if (durationIndex >= 0) {
                            audioTrack.setLastModified(cursor.getLong(durationIndex));
                        }
                    }
                    list.add(audioTrack);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Writes the folder list as one JSON array to the cache directory, or to a "FileManager"
     * folder under the app's external documents directory when the first cannot be created; it
     * returns without writing when neither exists. Each folder object holds "p", "m" and "ft", and
     * each track holds "n", "t", "d" and "l", which readCache maps back to FileEntry name,
     * lastModified, duration and size. IO errors are printed, not thrown.
     */
    private void saveCache(List<Tracklist> list) {
        try {
            File file2 = new File(FileUtil.getCacheDir());
            if (!file2.exists()) {
                file2.mkdirs();
            }
            if (!file2.exists()) {
                file2 = new File(MyApplication.helper.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FileManager");
                if (!file2.exists()) {
                    file2.mkdirs();
                }
            }
            if (!file2.exists()) {
                return;
            }
            File file3 = new File(file2, getCacheFileName());
            if (!file3.exists()) {
                file2.createNewFile();
            }
            JacksonFactory jacksonFactory = JacksonFactory.getDefaultInstance();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file3)) {
                // Layout: [{"p": folder, "m": [{"n", "t", "d", "l"}], "ft": folder time}]
                JsonGenerator createGenerator = jacksonFactory.createJsonGenerator(fileOutputStream, StandardCharsets.UTF_8);
                createGenerator.writeStartArray();
                for (Tracklist tracklist : list) {
                    createGenerator.writeStartObject();
                    // "p" is written first because readCache ignores "m" and "ft" until it has
                    // seen "p" for that object.
                    createGenerator.writeFieldName("p");
                    // title holds the folder path throughout this class; readCache reads it back
                    // as FolderEntry.path.
                    createGenerator.writeString(tracklist.title);
                    createGenerator.writeFieldName("m");
                    createGenerator.writeStartArray();
                    for (AudioTrack audioTrack : tracklist.items) {
                        createGenerator.writeStartObject();
                        createGenerator.writeFieldName("n");
                        createGenerator.writeString(audioTrack.getName());
                        createGenerator.writeFieldName("t");
                        createGenerator.writeNumber(audioTrack.getDuration());
                        createGenerator.writeFieldName("d");
                        createGenerator.writeNumber(audioTrack.getLastModified());
                        createGenerator.writeFieldName("l");
                        createGenerator.writeNumber(audioTrack.getSize());
                        createGenerator.writeEndObject();
                    }
                    createGenerator.writeEndArray();
                    createGenerator.writeFieldName("ft");
                    // Read back as the folder's lastModified, which collectFolders compares with
                    // the directory's current modification time.
                    createGenerator.writeNumber(tracklist.getCreated());
                    createGenerator.writeEndObject();
                }
                createGenerator.writeEndArray();
                createGenerator.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * One worker thread per scanner, named with the storage id, so scans for one storage never run
     * in parallel.
     */
    private static final ExecutorService createExecutor(MediaScanner mediaScanner) {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("MediaScanner-" + mediaScanner.getStorageId()));
    }


    /**
     * Runs on the caller's thread: the requesting thread when requestScanInternal republishes, the
     * scan thread inside runScan. Stores the list, sums getTotalSize into the preference
     * "media_total_size_" plus storage id, notifies listeners and posts MediaRescanEvent. Example:
     * scan A starts, a request arrives and sets dirty, A's final list is dropped, and the queued
     * scan B resets dirty and publishes its own.
     */
    private void publishResults(boolean fromCache, List<Tracklist> list) {
        if (fromCache || !this.dirty) {
            this.cachedFolders = list;
            long j = 0;
            Iterator<Tracklist> it = list.iterator();
            while (it.hasNext()) {
                j += it.next().getTotalSize();
            }
            for (CacheListener cacheListener : getListeners()) {
                cacheListener.onResult(fromCache, list);
            }
            PrefStore.putLong2("media_total_size_" + getStorageId(), j);
            EventBus.getDefault().post(new MediaRescanEvent());
        }
    }


    /**
     * Builds a Tracklist straight from cached entries without touching the files, dropping names
     * with hidden segments unless they are shown; returns null when there are no cached files or
     * all of them were dropped.
     */
    private final Tracklist loadCachedFolder(boolean showHidden, FolderEntry folderEntry, String name) {
        List<FileEntry> files = folderEntry.getFiles();
        if (files == null || files.isEmpty()) {
            return null;
        }
        String folderPrefix;
        String entryPath = folderEntry.getPath();
        if (entryPath != null && StringsKt.endsWith(entryPath, "/", false)) {
            folderPrefix = folderEntry.getPath();
        } else {
            folderPrefix = folderEntry.getPath() + "/";
        }
        List<FileEntry> files2 = folderEntry.getFiles();
        ArrayList<AudioTrack> arrayList = new ArrayList<>(files2.size());
        List<FileEntry> files3 = folderEntry.getFiles();
        Iterator<FileEntry> it = files3.iterator();
        while (it.hasNext()) {
            FileEntry next = it.next();
            if (showHidden || !CommonUtils.hasHiddenPathSegment(next.getName())) {
                arrayList.add(toMediaFile(folderPrefix, next));
            }
        }
        if (arrayList.isEmpty()) {
            return null;
        }
        return new Tracklist(folderEntry.getPath(), name, arrayList, folderEntry.getLastModified());
    }

    /**
     * Converts a cached entry into a track: the path is prefix plus name, the cached modification
     * time goes to setDuration and the cached duration to setLastModified, which is left unset
     * when 0 or less, and setBitrate receives the storage id.
     */
    private final AudioTrack toMediaFile(String folderPrefix, FileEntry fileEntry) {
        AudioTrack audioTrack = new AudioTrack();
        audioTrack.setDuration(fileEntry.getLastModified());
        audioTrack.setPath(folderPrefix + fileEntry.getName());
        audioTrack.setBitrate(getStorageId());
        if (fileEntry.getDuration() > 0) {
            audioTrack.setLastModified(fileEntry.getDuration());
        }
        audioTrack.setSize(fileEntry.getSize());
        return audioTrack;
    }


    private static final HashSet<String> createPendingPathSet() {
        return new HashSet<>();
    }


    private final HashSet<String> getPendingPaths() {
        return this.pendingPaths.getValue();
    }


    protected abstract boolean acceptsPath(String name);


    /**
     * The next useCache request then finds nothing to republish and waits for a scan.
     */
    public final void clearCache() {
        this.cachedFolders = null;
    }


    protected abstract String getCacheFileName();


    protected final List<CacheListener> getListeners() {
        return (List<CacheListener>) this.listeners.getValue();
    }


    protected abstract int getStorageId();


    protected abstract String getSelection();

    protected abstract String[] getSelectionArgs();


    /**
     * Off by default; when true, durations are requested from MediaStore and from
     * MediaStoreHelper.
     */
    protected boolean supportsDuration() {
        return false;
    }


    private final Executor getExecutor() {
        Object value = this.executor.getValue();
        return (Executor) value;
    }

    private static final ArrayList<CacheListener> createListenerList() {
        return new ArrayList<>();
    }


    /**
     * Parses the cache file with a streaming parser into FolderEntry objects, looking first in the
     * cache directory and then in the external documents fallback that saveCache uses. Returns
     * null when no non-empty file exists or on IOException, which collectFolders treats as having
     * no cache. Unknown keys are skipped, and a folder object is kept only once its "p" key has
     * created the entry.
     */
    private final List<FolderEntry> readCache() {
        JacksonFactory jacksonFactory = JacksonFactory.getDefaultInstance();
        try {
            File file = new File(FileUtil.getCacheDir(), getCacheFileName());
            if (!file.exists()) {
                file = new File(new File(MyApplication.helper.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FileManager"), getCacheFileName());
            }
            if (!file.exists() || file.length() == 0) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                ArrayList<FolderEntry> arrayList = new ArrayList<>();
                JsonParser createParser = jacksonFactory.createJsonParser(fileInputStream, StandardCharsets.UTF_8);
                FolderEntry folderModel = null;
                // The first token read is the outer START_ARRAY, so the loop runs until the
                // closing bracket of the top-level array.
                while (createParser.nextToken() != JsonToken.END_ARRAY) {
                    JsonToken tokenRead = createParser.getCurrentToken();
                    if (tokenRead == JsonToken.START_OBJECT) {
                        // Each folder object starts without an entry; if it lacks "p", nothing is
                        // added for it at its END_OBJECT.
                        folderModel = null;
                    } else if (tokenRead == JsonToken.FIELD_NAME) {
                        String fieldName = createParser.getCurrentName();
                        if ("p".equals(fieldName)) {
                            createParser.nextToken();
                            String folderPath = createParser.getText();
                            if (folderPath != null) {
                                folderModel = new FolderEntry();
                                folderModel.setPath(folderPath);
                            }
                        } else if ("m".equals(fieldName)) {
                            // Moves onto the START_ARRAY of the tracks; the inner loop then reads
                            // to that array's end, so the outer loop never sees the track objects.
                            createParser.nextToken();
                            if (folderModel != null) {
                                folderModel.setFiles(new ArrayList<FileEntry>());
                            }
                            FileEntry mediaFileModel = null;
                            while (createParser.nextToken() != JsonToken.END_ARRAY) {
                                JsonToken tokenRead2 = createParser.getCurrentToken();
                                if (tokenRead2 == JsonToken.START_OBJECT) {
                                    mediaFileModel = new FileEntry();
                                } else if (tokenRead2 == JsonToken.FIELD_NAME) {
                                    String fileFieldName = createParser.getCurrentName();
                                    if (fileFieldName != null) {
                                        switch (fileFieldName) {
                                            case "d":
                                                createParser.nextToken();
                                                if (mediaFileModel != null) {
                                                    mediaFileModel.setDuration(createParser.getLongValue());
                                                }
                                                break;
                                            case "l":
                                                createParser.nextToken();
                                                if (mediaFileModel != null) {
                                                    mediaFileModel.setSize(createParser.getLongValue());
                                                }
                                                break;
                                            case "n":
                                                createParser.nextToken();
                                                if (mediaFileModel != null) {
                                                    mediaFileModel.setName(createParser.getText());
                                                }
                                                break;
                                            case "t":
                                                createParser.nextToken();
                                                if (mediaFileModel != null) {
                                                    mediaFileModel.setLastModified(createParser.getLongValue());
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (tokenRead2 == JsonToken.END_OBJECT) {
                                    // A track is added at its closing brace even when some keys
                                    // were absent, leaving defaults such as size -1.
                                    if (mediaFileModel != null && folderModel != null) {
                                        List<FileEntry> files = folderModel.getFiles();
                                        if (files != null) {
                                            files.add(mediaFileModel);
                                        }
                                    }
                                }
                            }
                        } else if ("ft".equals(fieldName)) {
                            createParser.nextToken();
                            if (folderModel != null) {
                                folderModel.setLastModified(createParser.getLongValue());
                            }
                        }
                    } else if (tokenRead == JsonToken.END_OBJECT) {
                        // Closing brace of a folder object; by here its "m" and "ft" values have
                        // been read.
                        if (folderModel != null) {
                            arrayList.add(folderModel);
                        }
                    }
                }
                createParser.close();
                return arrayList;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the folders known from the cache plus those from pending paths, adding each folder
     * it lists to scannedPaths. A cached folder is reused as-is only when its directory
     * modification time, the show-hidden setting of the last run and the hide-database flag are
     * all unchanged; otherwise scanFolder re-reads it, still reusing per-file cache data. Returns
     * null only when there is no readable cache and no pending path.
     */
    private final List<Tracklist> collectFolders(boolean showHidden, Set<String> hiddenPaths, Set<String> scannedPaths) {
        List<Tracklist> folders;
        List<FolderEntry> readCache = readCache();
        if (readCache != null) {
            folders = new ArrayList<>(readCache.size());
            // Saved at the end of each cache pass; a change of the setting since then sends every
            // cached folder to scanFolder.
            boolean lastShowHidden = PrefStore.getBoolean2("last_show_hide_status" + getStorageId(), false);
            // When set, every cached folder is rescanned in this pass; it is cleared below once
            // the pass ends.
            boolean hideDbChanged = PrefStore.getBoolean2("is_hide_db_changed_" + getStorageId(), false);
            Iterator<FolderEntry> it = readCache.iterator();
            while (it.hasNext()) {
                FolderEntry next = it.next();
                String folderPath = next.getPath();
                if (folderPath != null) {
                    File file = new File(folderPath);
                    // Folders hidden by the setting or listed in hiddenPaths, and folders that no
                    // longer exist, are left out of the result and so out of the cache written
                    // later.
                    if (!showHidden && CommonUtils.hasHiddenPathSegment(next.getPath()) || hiddenPaths.contains(next.getPath()) || !file.exists()) {
                        continue;
                    }
                    // Example: cached "ft" 1000, directory now at 1000, setting unchanged and flag
                    // clear means reuse; adding a file to the folder changes its time to, say,
                    // 2000 and sends it to scanFolder.
                    if (file.lastModified() == next.getLastModified() && lastShowHidden == showHidden && !hideDbChanged) {
                        Tracklist loadCachedFolder = loadCachedFolder(showHidden, next, file.getName());
                        if (loadCachedFolder != null) {
                            String path = loadCachedFolder.title;
                            if (path != null) {
                                Locale locale = Locale.ENGLISH;
                                String lowerCase = path.toLowerCase(locale);
                                if (!hiddenPaths.contains(lowerCase)) {
                                    if (!scannedPaths.contains(lowerCase)) {
                                        scannedPaths.add(lowerCase);
                                    }
                                    Iterator<AudioTrack> it2 = loadCachedFolder.items.iterator();
                                    while (it2.hasNext()) {
                                        AudioTrack next2 = it2.next();
                                        // hiddenPaths is checked against the full track path, so
                                        // individually hidden files are removed from a reused
                                        // folder.
                                        if (hiddenPaths.contains(next2.getPath())) {
                                            it2.remove();
                                        } else {
                                            // A size of 0 is read again from the file.
                                            if (next2.getSize() == 0) {
                                                next2.setSize(new LocalFile(next2.getPath()).length());
                                            }
                                        }
                                    }
                                    if (loadCachedFolder.getCount() > 0) {
                                        folders.add(loadCachedFolder);
                                    }
                                }
                            }
                        }
                        // A folder that passed the reuse test never goes through scanFolder, even
                        // when loadCachedFolder returned null.
                        continue;
                    }
                    String changedPath = next.getPath();
                    Tracklist scanned = scanFolder(changedPath, hiddenPaths, scannedPaths, next, showHidden);
                    if (scanned != null && scanned.title != null) {
                        folders.add(scanned);
                    }
                }
            }
            // Written after each cache pass so the next run compares against this one.
            PrefStore.putBoolean2("is_hide_db_changed_" + getStorageId(), false);
            PrefStore.putBoolean2("last_show_hide_status" + getStorageId(), showHidden);
        } else {
            folders = null;
        }
        // Queued paths are merged after the cache pass, so each can tell whether its folder is
        // already listed.
        if (this.pendingPaths.isInitialized() && !getPendingPaths().isEmpty()) {
            if (folders == null) {
                folders = new ArrayList<>();
            }
            HashMap<String, Tracklist> hashMap = new HashMap<>();
            for (String pendingPath : CollectionsKt.toList(getPendingPaths())) {
                // Folder of the queued file without a trailing slash, compared lower-cased against
                // scannedPaths and exactly against folder titles.
                String parentPath = FileUtils.getDirNameWithoutSlash(pendingPath);
                Locale locale = Locale.ENGLISH;
                String lowerCase = parentPath.toLowerCase(locale);
                if (scannedPaths.contains(lowerCase)) {
                    // Folder is already listed: refresh the first file's details if the new file is newer
                    Tracklist found = null;
                    // The title match is case-sensitive, unlike the scannedPaths test, so a folder
                    // known under other letter case is not updated.
                    for (Tracklist folder : folders) {
                        if (parentPath.equals(folder.title)) {
                            found = folder;
                            break;
                        }
                    }
                    if (found != null) {
                        List<AudioTrack> files = found.items;
                        if (files != null) {
                            Iterator<AudioTrack> it3 = files.iterator();
                            if (it3.hasNext()) {
                                AudioTrack first = it3.next();
                                long lastModified = new File(pendingPath).lastModified();
                                // Example: first track time 1000 and queued file time 1500: the
                                // track takes time 1500 and the queued file's size; a queued file
                                // at 900 changes nothing.
                                if (lastModified > first.getDuration()) {
                                    first.setDuration(lastModified);
                                    first.setSize(new File(pendingPath).length());
                                    if (supportsDuration()) {
                                        first.setLastModified(MediaStoreHelper.getDuration(pendingPath));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Queued files in unlisted folders become new tracks after the same checks as
                    // the MediaStore pass, grouped by lower-cased folder into new Tracklists
                    // appended to the result.
                    String recyclePath = MediaStoreHelper.recycleBinPath;
                    if (!StringsKt.startsWith(pendingPath, recyclePath, false)) {
                        File file2 = new File(pendingPath);
                        if (file2.exists() && !file2.isDirectory() && !HideDb.getInstance().isPathHidden(pendingPath)
                                && (showHidden || !CommonUtils.hasHiddenPathSegment(pendingPath))) {
                            String safeFolderPath = FileUtil.safeFolderDir;
                            if (!StringsKt.startsWith(pendingPath, safeFolderPath, false)) {
                                AudioTrack audioTrack = new AudioTrack();
                                audioTrack.setPath(pendingPath);
                                audioTrack.setDuration(file2.lastModified());
                                audioTrack.setBitrate(getStorageId());
                                audioTrack.setSize(file2.length());
                                if (supportsDuration()) {
                                    audioTrack.setLastModified(MediaStoreHelper.getDuration(pendingPath));
                                }
                                String lowerCase3 = parentPath.toLowerCase(locale);
                                Tracklist folder = hashMap.get(lowerCase3);
                                if (folder == null) {
                                    ArrayList<AudioTrack> arrayList2 = new ArrayList<>();
                                    long folderModified = new File(parentPath).lastModified();
                                    folder = new Tracklist(parentPath, null, arrayList2, folderModified);
                                    String lowerCase4 = parentPath.toLowerCase(locale);
                                    hashMap.put(lowerCase4, folder);
                                    folders.add(folder);
                                }
                                if (folder != null) {
                                    List<AudioTrack> list5 = folder.items;
                                    if (list5 != null) {
                                        list5.add(audioTrack);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The new folders join scannedPaths so the MediaStore pass in runScan skips them.
            Set<String> keys = hashMap.keySet();
            Collection<String> arrayList3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keys, 10));
            for (String key : keys) {
                Locale locale4 = Locale.ENGLISH;
                String lowerCase5 = key.toLowerCase(locale4);
                arrayList3.add(lowerCase5);
            }
            scannedPaths.addAll(arrayList3);
            // Queued paths that failed the checks are dropped as well, so each path is used by one
            // scan only.
            getPendingPaths().clear();
        }
        return folders;
    }


    /**
     * Queues a scan; with useCache true and a previous result present, that result is published
     * first on the calling thread.
     */
    public final void requestScan(boolean useCache) {
        requestScanInternal(useCache, false);
    }


    /**
     * Does nothing without storage permission. With cacheOnly and a previous result it only
     * republishes; without a previous result a scan is queued whatever cacheOnly says. Marking
     * dirty while a scan runs makes that scan's fresh result be ignored in favour of the one just
     * queued.
     */
    public final void requestScanInternal(boolean useCache, boolean cacheOnly) {
        if (!CommonUtils.hasStoragePermission()) {
            return;
        }
        if (useCache) {
            List<Tracklist> cached = this.cachedFolders;
            if (cached != null && !cached.isEmpty()) {
                // Publish the last result right away, then rescan unless only the cache was asked for
                publishResults(true, this.cachedFolders);
                if (!cacheOnly) {
                    if (this.running.get()) {
                        this.dirty = true;
                    }
                    getExecutor().execute(() -> runScanAfterCache(this));
                }
                return;
            }
        }
        if (this.running.get()) {
            this.dirty = true;
        }
        getExecutor().execute(() -> runScanNow(this));
    }


    public final void removeListener(CacheListener cacheListener) {
        getListeners().remove(cacheListener);
    }


    public final void addListener(CacheListener cacheListener) {
        getListeners().add(cacheListener);
    }


    /**
     * Queues a file path for the next scan's collectFolders; the set collapses duplicates.
     */
    public final void addPendingPath(String path) {
        getPendingPaths().add(path);
    }


    /**
     * Full scan body, run on the executor, returning at once if another run holds the running
     * flag. Publishes cache-based folders first, then adds MediaStore folders, tops up each folder
     * from its directory, publishes the final list, saves it to the cache and calls onStart on the
     * listeners.
     */
    protected final void runScan() {
        if (this.running.compareAndSet(false, true)) {
            this.dirty = false;
            boolean isShowHidden = AppSettings.isShowHidden();
            ArrayList<String> allHide = HideDb.getInstance().loadHiddenPaths();
            Set<String> hiddenPaths = CollectionsKt.toSet(allHide);
            HashSet<String> scannedPaths = new HashSet<>();
            List<Tracklist> collectFolders = collectFolders(isShowHidden, hiddenPaths, scannedPaths);
            if (collectFolders != null && !collectFolders.isEmpty()) {
                // This early publish is marked fromCache, so it goes out even if the run later
                // turns dirty; a copy is passed because collectFolders keeps growing below.
                publishResults(true, CollectionsKt.toList(collectFolders));
            }
            // scannedPaths now holds each folder listed from the cache or pending paths, so the
            // query returns only files elsewhere.
            List<Tracklist> groupByFolder = groupByFolder(MyApplication.helper.getInstance(), scannedPaths, isShowHidden);
            if (collectFolders == null) {
                collectFolders = new ArrayList<>(groupByFolder != null ? groupByFolder.size() : 0);
            }
            if (groupByFolder != null) {
                // Folders at indexes below size came from collectFolders; those after it came from
                // MediaStore.
                int size = collectFolders.size();
                for (Tracklist tracklist : groupByFolder) {
                    String folderPath = tracklist.title;
                    if (folderPath != null) {
                        Locale locale = Locale.ENGLISH;
                        String lowerCase = folderPath.toLowerCase(locale);
                        if (hiddenPaths.contains(lowerCase)) {
                            continue;
                        }
                    }
                    // MediaStore folders are rebuilt with a name taken from the last path segment
                    // without extension, e.g. "/sdcard/Music" gives "Music".
                    String folderName = com.blankj.utilcode.util.FileUtils.getFileNameNoExtension(folderPath);
                    collectFolders.add(new Tracklist(folderPath, folderName, tracklist.items, tracklist.getCreated()));
                }
                Iterator<Tracklist> it3 = collectFolders.iterator();
                int i = 0;
                while (it3.hasNext()) {
                    Tracklist next = it3.next();
                    // Folders before this index came from the cache
                    boolean fromCache = i < size;
                    i++;
                    if (next.items != null && next.title != null) {
                        // Tops up each folder with accepted files on disk that it does not list
                        // yet, matched by lower-cased name.
                        File[] listFiles = new File(next.title).listFiles((dir, fileName) -> acceptsFileName(this, dir, fileName));
                        if (listFiles != null) {
                            HashSet<String> knownNames = new HashSet<>();
                            for (AudioTrack audioTrack : next.items) {
                                if (audioTrack.getName() != null) {
                                    String name = audioTrack.getName();
                                    Locale locale2 = Locale.ENGLISH;
                                    String lowerCase2 = name.toLowerCase(locale2);
                                    knownNames.add(lowerCase2);
                                }
                            }
                            for (File file : listFiles) {
                                if (file.isFile()) {
                                    String name2 = file.getName();
                                    Locale locale3 = Locale.ENGLISH;
                                    String lowerCase3 = name2.toLowerCase(locale3);
                                    if (!knownNames.contains(lowerCase3)) {
                                        AudioTrack audioTrack2 = new AudioTrack();
                                        audioTrack2.setName(file.getName());
                                        audioTrack2.setPath(file.getAbsolutePath());
                                        audioTrack2.setBitrate(getStorageId());
                                        if (supportsDuration()) {
                                            // Duration starts at 0 and is looked up below only for
                                            // cache-origin folders; MediaStore-origin folders get
                                            // every duration read after this loop.
                                            audioTrack2.setLastModified(0L);
                                        }
                                        audioTrack2.setSize(file.length());
                                        audioTrack2.setDuration(file.lastModified());
                                        String path = audioTrack2.getPath();
                                        String safeFolderPath = FileUtil.safeFolderDir;
                                        if (!StringsKt.startsWith(path, safeFolderPath, false)) {
                                            if (fromCache && supportsDuration()) {
                                                audioTrack2.setLastModified(MediaStoreHelper.getDuration(audioTrack2.getPath()));
                                            }
                                            next.items.add(audioTrack2);
                                        }
                                    }
                                }
                            }
                        }
                        // For MediaStore-origin folders each track's duration is read again from
                        // MediaStoreHelper, replacing the cursor value.
                        if (!fromCache && supportsDuration()) {
                            List<AudioTrack> list = next.items;
                            for (AudioTrack audioTrack3 : list) {
                                audioTrack3.setLastModified(MediaStoreHelper.getDuration(audioTrack3.getPath()));
                            }
                        }
                        // Folders left without tracks are removed; the rest get updateCurrent.
                        if (next.getCount() == 0) {
                            it3.remove();
                        } else {
                            next.updateCurrent();
                        }
                    }
                }
            }
            // The saved snapshot and the published list are separate list copies sharing the same
            // Tracklist objects.
            List<Tracklist> snapshot = CollectionsKt.toList(collectFolders);
            // Dropped by publishResults if a request arrived since this run began.
            publishResults(false, CollectionsKt.toList(collectFolders));
            // An empty result leaves the previous cache file in place.
            if (!collectFolders.isEmpty()) {
                saveCache(snapshot);
            }
            Iterator<CacheListener> it4 = getListeners().iterator();
            while (it4.hasNext()) {
                it4.next().onStart();
            }
            // Cleared last, so a request arriving at any point of the run still marks it dirty.
            this.running.set(false);
        }
    }
}
