/*
 * Keeps pinned paths in pin_to_top_table together with the time each was pinned. pin and unpin
 * write rows and then post a RefreshEvent naming the parent folder so that listing can redraw;
 * updatePath rewrites a stored path. loadAll reads every row into a path-to-time map and caches
 * it, and isPinned answers only from that cache, so pins written after the last loadAll stay
 * unseen by isPinned until loadAll runs again. getPinTime queries the table directly instead.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.util.IoUtils;

import event.RefreshEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PinToTopStore {
    /**
     * Cache from the most recent loadAll; it stays null until loadAll has run once, which isPinned
     * treats as nothing pinned.
     */
    private Map<String, Long> pinTimes;

    public static PinToTopStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder class, so the single instance is built on the first getInstance call; JVM class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final PinToTopStore INSTANCE = new PinToTopStore();
    }

    private PinToTopStore() {
    }

    public void updatePath(String oldPath, String newPath) {
        if(TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)){
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", newPath);
            // Matches the whole stored path exactly, so only the row for oldPath itself changes;
            // the cached map is left as it was.
            db.update("pin_to_top_table", values, "path = ?", new String[]{oldPath});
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
    }

    public Map<String, Long> loadAll() {
        Map<String, Long> data = new HashMap<>();
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("pin_to_top_table", new String[]{"path","pin_time"}, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                if(cursor.getColumnIndex("pin_time") != -1 && cursor.getColumnIndex("path") != -1) {
                    // Read by position because the projection is path then pin_time; the checks
                    // above only confirm that both columns exist.
                    String path = cursor.getString(0);
                    long pinTime = cursor.getLong(1);
                    // If a path has several rows, the one read last wins; with no orderBy, which
                    // row that is depends on SQLite's return order.
                    data.put(path, pinTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }
        // The returned map is the same instance kept as the cache, so a caller changing it also
        // changes what isPinned reports.
        return pinTimes = data;
    }

    public long getPinTime(String path) {
        if(TextUtils.isEmpty(path)){
            return 0L;
        }
        long pinTime = 0L;
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("pin_to_top_table", new String[]{"pin_time"}, "path = ?", new String[]{path}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // Rows with a time of 0 or less are passed over; the first positive time is
                // returned, and 0 stands for unpinned or an empty path.
                if (cursor.getColumnIndex("pin_time") != -1 && cursor.getLong(0) > 0) {
                    pinTime = cursor.getLong(0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }
        return pinTime;
    }

    public boolean isPinned(String path) {
        // A path absent from the cache, or mapped to 0, counts as not pinned.
        return pinTimes != null && pinTimes.get(path) != null && pinTimes.get(path) > 0;
    }

    public void pin(String path) {
        if(TextUtils.isEmpty(path)){
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", path);
            // Each call inserts a fresh row, so pinning the same path twice leaves two rows; unpin
            // removes all of them at once.
            values.put("pin_time", System.currentTimeMillis());
            db.insertOrThrow("pin_to_top_table", null, values);
            db.setTransactionSuccessful();
            File file = new File(path);
            // For /sdcard/Download/a.txt the event names /sdcard/Download; a path with no parent,
            // such as a bare a.txt, posts nothing.
            if(file.getParentFile() != null){
                RefreshEvent event = new RefreshEvent();
                event.action = RefreshEvent.EventAction.REFRESH;
                event.path = file.getParent();
                EventBus.getDefault().post(event);
            }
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
    }

    public void unpin(String path) {
        if(TextUtils.isEmpty(path)){
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Deletes every row for this exact path, whatever its pin time.
            db.delete("pin_to_top_table", "path = ?", new String[]{path});
            db.setTransactionSuccessful();
            File file = new File(path);
            if(file.getParentFile() != null){
                RefreshEvent event = new RefreshEvent();
                event.action = RefreshEvent.EventAction.REFRESH;
                event.path = file.getParent();
                EventBus.getDefault().post(event);
            }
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
    }
}
