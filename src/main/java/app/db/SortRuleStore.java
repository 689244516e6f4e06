/*
 * Keeps sort settings for each folder path and media type in the SQLite table sort_rule_table, and
 * mirrors them in an in-memory map for fast lookup. The single instance comes from a holder class
 * that is loaded lazily. Every write goes straight to the database inside its own transaction,
 * which is committed only when every step succeeds. updatePath, deleteByMediaType and saveRule
 * then call loadRules to rebuild the map, but insertRule does not. getRule reads only the map, so
 * it returns null for every rule until loadRules has run, while queryRule reads the database on
 * each call.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.util.IoUtils;

import android.util.Pair;

import java.util.HashMap;

public class SortRuleStore {

    /**
     * The holder class is initialised only on the first getInstance call, so the store is created
     * lazily and exactly once, under the JVM's class-initialisation locking.
     */
    static class InstanceHolder {
        private static final SortRuleStore instance = new SortRuleStore();
    }

    /**
     * Cache keyed by media type, an underscore and the path: media type 2 with path /storage/Music
     * gives the key 2_/storage/Music. Each pair holds the sort type, then the sort order. Only
     * loadRules fills this map.
     */
    private HashMap<String, Pair<Integer, Integer>> rules = new HashMap<>();

    private SortRuleStore() {
    }

    public static SortRuleStore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Adds a new row without checking for an existing one; saveRule does that check. Failures,
     * including a rejected insert from insertOrThrow, are printed and swallowed, and the cache
     * stays unchanged until loadRules runs.
     */
    public void insertRule(String path, int mediaType, int sortType, int sortOrder) {
        if (TextUtils.isEmpty(path)) return;
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("media_type", mediaType);
            values.put("sort_index", sortType);
            values.put("sort_sub_index", sortOrder);
            db.insertOrThrow("sort_rule_table", null, values);
            // Marking success is what makes endTransaction commit; if anything above throws, this
            // line is skipped and endTransaction rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // db stays null when opening the database failed, and then there is nothing to end or
            // close.
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                    IoUtils.closeQuietly(db);
                } else {
                    IoUtils.closeQuietly(db);
                }
            }
        }
    }

    /**
     * Moves every rule stored under oldPath, for all media types, to newPath, then reloads the
     * cache even if the update failed. Nothing happens if either path is empty.
     */
    public void updatePath(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) return;
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", newPath);
            db.update("sort_rule_table", values, "path = ?", new String[]{oldPath});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                    IoUtils.closeQuietly(db);
                } else {
                    IoUtils.closeQuietly(db);
                }
            }
        }
        // reload rules
        loadRules();
    }

    /**
     * Removes every rule of one media type whatever its path, then rebuilds the cache.
     */
    public void deleteByMediaType(int mediaType) {
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete("sort_rule_table", "media_type = ?", new String[]{String.valueOf(mediaType)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                    IoUtils.closeQuietly(db);
                } else {
                    IoUtils.closeQuietly(db);
                }
            }
        }
        loadRules();
    }

    /**
     * Builds the new map fully before swapping it in. If the query throws midway, the rows read
     * before the failure become the cache. When two rows share the same media type and path, the
     * one the cursor returns later wins.
     */
    public void loadRules() {
        HashMap<String, Pair<Integer, Integer>> allRules = new HashMap<>();
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("sort_rule_table", new String[]{"path", "media_type", "sort_index", "sort_sub_index"}, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                int pathIdx = cursor.getColumnIndex("path");
                int mediaTypeIdx = cursor.getColumnIndex("media_type");
                int sortIdx = cursor.getColumnIndex("sort_index");
                int orderIdx = cursor.getColumnIndex("sort_sub_index");
                if (pathIdx == -1 || mediaTypeIdx == -1 || sortIdx == -1 || orderIdx == -1) continue;
                // Positions 0 to 3 follow the order of the projection above, so these positional
                // reads match the named columns.
                String path = cursor.getString(0);
                int mediaType = cursor.getInt(1);
                int sortType = cursor.getInt(2);
                int sortOrder = cursor.getInt(3);
                allRules.put(mediaType + "_" + path, Pair.create(sortType, sortOrder));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }
        rules.clear();
        rules.putAll(allRules);
    }

    /**
     * Bypasses the cache and returns the first row that matches both path and media type, as a
     * pair of sort type and sort order. It returns null for an empty path, no match, a missing
     * column or any exception. Try-with-resources closes the cursor first, then the database.
     */
    public Pair<Integer, Integer> queryRule(String path, int mediaType) {
        if (TextUtils.isEmpty(path)) return null;
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        try (SQLiteDatabase db = dbHelper.getReadableDatabase();
             Cursor cursor = db.query("sort_rule_table", new String[]{"sort_index", "sort_sub_index"}, "path = ? and media_type = ?", new String[]{path, String.valueOf(mediaType)}, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                int sortIdx = cursor.getColumnIndex("sort_index");
                int orderIdx = cursor.getColumnIndex("sort_sub_index");
                if (sortIdx == -1 || orderIdx == -1) return null;
                return Pair.create(cursor.getInt(0), cursor.getInt(1));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads only the cache, so the result reflects the last loadRules call and not rows added
     * since by insertRule.
     */
    public Pair<Integer, Integer> getRule(String path, int mediaType) {
        return rules.get(mediaType + "_" + path);
    }

    /**
     * Inserts when queryRule finds no row, otherwise updates the matching rows, and then reloads
     * the cache either way. queryRule also returns null on a read error, so such an error leads to
     * an insert attempt.
     */
    public void saveRule(String path, int mediaType, int sortType, int sortOrder) {
        if (TextUtils.isEmpty(path)) return;
        if (queryRule(path, mediaType) == null) {
            insertRule(path, mediaType, sortType, sortOrder);
        } else {
            SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("sort_index", sortType);
                values.put("sort_sub_index", sortOrder);
                db.update("sort_rule_table", values, "path = ? and media_type = ?", new String[]{path, String.valueOf(mediaType)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                        IoUtils.closeQuietly(db);
                    } else {
                        IoUtils.closeQuietly(db);
                    }
                }
            }
        }
        loadRules();
    }
}
