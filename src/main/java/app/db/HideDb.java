/*
 * Records hidden files and folders in a SQLite table and keeps an in-memory set of their paths for
 * quick lookups. hide and unhide each write one row and add or remove a .nomedia file in the
 * folder concerned. The batch methods hidePaths and unhideAll then reload the set, rescan media,
 * clear caches and post events. matchesHidden and isPathHidden consult only the set, so they
 * reflect the table as of the last loadHiddenPaths, while isHiddenInDb queries the table each
 * time.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import analytics2.Analytics;
import analytics2.NewUserFlow;
import app.filecache.CacheCleaner;
import app.media2.FileListCache;
import app.model.FileItem;
import app.model.LocalFile;
import app.util.FileUtils;
import app.util.IoUtils;
import app.util.MediaScanUtils;
import app.util.FileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import event.FileHiddenEvent;
import event.RefreshEvent;
import org.greenrobot.eventbus.EventBus;

public class HideDb {
    /**
     * A copy-on-write set lets matchesHidden iterate a stable snapshot while loadHiddenPaths
     * clears and refills it; a reader caught between the clear and the refill sees an empty set.
     */
    private final Set<String> hiddenPaths = new CopyOnWriteArraySet<>();

    private static class InstanceHolder {
        private static final HideDb INSTANCE = new HideDb();
    }

    public static HideDb getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private HideDb() {
    }

    /**
     * Reads every hidden path, newest first, and replaces the set with them. If the query fails
     * partway, the set holds only the rows read before the failure.
     */
    public ArrayList<String> loadHiddenPaths() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<String> arrayList = new ArrayList<>();
        SQLiteOpenHelper dbOpenHelper = ManagerDbHelper.create();
        try {
            db = dbOpenHelper.getReadableDatabase();

            String orderBy = "hide_time DESC";
            cursor = db.query(
                    "hide_file_table",
                    new String[]{"path","is_dir","hide_time",},
                    null,
                    null,
                    null,
                    null,
                    orderBy
            );

            while (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("path");
                if (columnIndex == -1)
                    continue;

                // Position 0 is path in the projection above.
                arrayList.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }

        hiddenPaths.clear();
        hiddenPaths.addAll(arrayList);

        return arrayList;
    }

    /**
     * An empty path is ignored and a failed insert is only logged. The .nomedia step below still
     * runs for folders either way, and the in-memory set is not reloaded here; hidePaths does
     * that.
     */
    public void hide(String path, boolean isDirectory) {
        if (TextUtils.isEmpty(path))
            return;
        SQLiteOpenHelper managerDbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;

        try {
            db = managerDbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            contentValues.put("path", path);
            contentValues.put("hide_time", System.currentTimeMillis());
            contentValues.put("is_dir", isDirectory);
            db.insertOrThrow("hide_file_table", null, contentValues);
            db.setTransactionSuccessful();
            NewUserFlow.trackNewUserFlow("Operate/hide/success");
        } catch (Exception e) {
            NewUserFlow.markNewFlowEnd();
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                IoUtils.closeQuietly(db);
            }
        }

        // A .nomedia marker keeps media scanners out of the hidden folder
        if (isDirectory) {
            LocalFile file = new LocalFile(path);
            String absolutePath2 = file.getAbsolutePath2();
            // Adding the trailing slash makes ".nomedia" a child of the folder, so "/sdcard/Pics"
            // becomes "/sdcard/Pics/.nomedia".
            if (absolutePath2 != null && !absolutePath2.endsWith("/")) {
                absolutePath2 = absolutePath2 + "/";
            }
            LocalFile file2 = new LocalFile(absolutePath2 + ".nomedia");
            if (!file2.exists()) {
                try {
                    // When createNewFile reports false, creation is retried through
                    // FileOps.getOrCreateDocument; any exception is logged and sent to analytics.
                    if (!file2.createNewFile(null)) {
                        FileOps.getOrCreateDocument(file2.toJavaFile(), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Analytics.trackEvent("UnknownException", "HideDb: " + e.getMessage());
                }
            }
        }
    }

    /**
     * For each path this records the hide and gathers the path, plus the direct children of any
     * folder, for the media scan. Deeper descendants are not added.
     */
    public void hidePaths(List<String> list) {
        if (list == null || list.size() <= 0)
            return;
        boolean isDir;
        List<FileItem> files = new ArrayList<>();
        List<String> paths= new ArrayList<>();
        for (String pahts : list) {
            LocalFile file = new LocalFile(pahts);
            files.add(file);
            // isDirectory is read before hide runs, because it decides both the .nomedia marker
            // and whether the children are listed.
            isDir = file.isDirectory();
            hide(pahts, isDir);
            if (isDir) {
                FileItem[] subFiles = file.listFiles();
                if (subFiles != null) {
                    for (FileItem fileItem : subFiles) {
                        paths.add(fileItem.getAbsolutePath2());
                    }
                }
            }
            paths.add(pahts);
        }
        // The set is reloaded before any scan or event, so listeners that call isPathHidden
        // already see the new entries.
        loadHiddenPaths();
        MediaScanUtils.scanPaths(paths);

        // Only the parent of the first path gets a refresh event.
        File originFile = new File(list.get(0));
        if (originFile.getParentFile() != null) {
            RefreshEvent event = new RefreshEvent();
            event.action = RefreshEvent.EventAction.REFRESH;
            event.path = originFile.getParent();
            EventBus.getDefault().post(event);
        }

        FileListCache.getInstance().removeMatchingAsync(files);

        CacheCleaner.applyHidden(list, true);

        // The hidden-files event carries its own copy of every path passed in, not the gathered
        // child paths.
        FileHiddenEvent event = new FileHiddenEvent();
        event.paths = new ArrayList<>();
        event.paths.addAll(list);
        EventBus.getDefault().post(event);
    }

    /**
     * True only when a row for the exact path has a positive hide_time; an empty path, no row, or
     * an error gives false. Folders above the path are not checked here.
     */
    public boolean isHiddenInDb(String path) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hidden = false;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        SQLiteOpenHelper managerDbHelper = ManagerDbHelper.create();
        try {
            db = managerDbHelper.getReadableDatabase();

            cursor = db.query(
                    "hide_file_table",
                    new String[]{"hide_time"},
                    "path = ?",
                    new String[]{path},
                    null,
                    null,
                    null
            );

            while (true) {
                if (cursor == null || !cursor.moveToNext()) {
                    break;
                }

                if (cursor.getColumnIndex("hide_time") == -1)
                    continue;

                if (cursor.getLong(0) > 0) {
                    hidden = true;
                    break;
                }
            }
            return hidden;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }

        return false;
    }

    /**
     * Uses the non-shallow check, so a path inside a hidden folder also counts as hidden.
     */
    public boolean isPathHidden(String path) {
        return matchesHidden(path, false);
    }

    /**
     * With shallow set, only an exact entry matches. Otherwise any entry that is the path or a
     * folder above it matches, so a hidden "/a/b" matches "/a/b/c" but not "/a/bc".
     */
    public boolean matchesHidden(String path, boolean shallow) {
        if (path != null) {
            if (shallow) {
                return hiddenPaths.contains(path);
            }

            // A path also counts as hidden when it lies under a hidden path
            for (String prefix : hiddenPaths) {
                // This is a linear scan of the set, done once per call.
                if (FileUtils.isSameOrUnder(path, prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes only the row for this exact path, so hidden entries below it stay hidden. The set is
     * not reloaded here.
     */
    public void unhide(String path) {
        if (TextUtils.isEmpty(path))
            return;

        SQLiteOpenHelper managerDbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = managerDbHelper.getWritableDatabase();
            db.beginTransaction();

            db.delete("hide_file_table", "path = ?", new String[]{path});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                IoUtils.closeQuietly(db);
            }
        }

        LocalFile file = new LocalFile(path);
        // The row has already been deleted at this point; the marker is removed only when the path
        // still exists as a folder.
        if (file.isDirectory()) {
            String absolutePath2 = file.getAbsolutePath2();
            if (absolutePath2 != null && !absolutePath2.endsWith("/")) {
                absolutePath2 = absolutePath2 + "/";
            }
            LocalFile file2 = new LocalFile(absolutePath2 + ".nomedia");
            if (file2.exists()) {
                try {
                    // When delete reports false, removal is retried through FileOps.deleteFile.
                    if (!file2.delete()) {
                        FileOps.deleteFile(file2.toJavaFile());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only paths that have a row in the table are unhidden. If none of them do, the set is not
     * reloaded and nothing is scanned or posted, and the event that is posted carries no paths.
     */
    public void unhideAll(List<String> unHidePaths) {
        if (unHidePaths != null && unHidePaths.size() > 0) {
            boolean shouldScan = false;
            for (String pahts : unHidePaths) {
                if (isHiddenInDb(pahts)) {
                    unhide(pahts);
                    shouldScan = true;
                }
            }
            if (shouldScan) {
                loadHiddenPaths();
                MediaScanUtils.scanPaths(unHidePaths);
                EventBus.getDefault().post(new FileHiddenEvent());
                CacheCleaner.applyHidden(unHidePaths, true);
            }
        }
    }
}
