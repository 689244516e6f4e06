/*
 * Keeps a SQLite table of favorite paths behind one shared instance and mirrors its rows in an
 * in-memory list. Most writes open a writable database from ManagerDbHelper and run one statement
 * inside a transaction. They then reload the list through loadFavorites and post a RefreshEvent
 * for the parent folder of the affected path. Rows are keyed by path plus media_type, and the
 * "level" and "type" arguments are what land in that column. findCachedFavorTime reads only the
 * cached list, so it answers 0 until loadFavorites has run at least once, while getFavorTime
 * queries the table directly.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import analytics2.NewUserFlow;
import app.storage.FileNode;
import app.storage.TabInfo;
import app.util.IoUtils;
import app.util.PrefStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import event.RefreshEvent;
import org.greenrobot.eventbus.EventBus;

public class FavoriteDb {
    /**
     * Snapshot that loadFavorites replaces as a whole and never edits in place; it stays null
     * until the first load and is read only by findCachedFavorTime.
     */
    private List<FileNode> favorites;

    /**
     * JVM class initialization runs once, on the first getInstance call, so concurrent first
     * callers still share a single instance.
     */
    private static class InstanceHolder {
        private static final FavoriteDb INSTANCE = new FavoriteDb();
    }

    public static FavoriteDb getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private FavoriteDb() {
    }

    /**
     * An empty or null path is ignored. The media_type column stores level, so the same path may
     * hold separate rows for different levels. Failures are only logged, and the code after the
     * try block runs whether or not the insert succeeded.
     */
    public void add(String filePath, boolean isDirectory, int level) {
        if (TextUtils.isEmpty(filePath))
            return;

        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("path", filePath);
            values.put("favor_time", System.currentTimeMillis());
            values.put("is_dir", isDirectory);
            values.put("media_type", level);

            // insertOrThrow throws instead of returning -1, so a rejected row goes to the catch
            // block and the success step is never tracked.
            db.insertOrThrow("my_favorite_table", null, values);
            db.setTransactionSuccessful();
            NewUserFlow.trackNewUserFlow("Operate/Favorite/success");
        } catch (Exception e) {
            e.printStackTrace();
            NewUserFlow.markNewFlowEnd();
        } finally {
            // db is null, or has no open transaction, when getWritableDatabase or beginTransaction
            // threw, so endTransaction is called only when a transaction exists.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            IoUtils.closeQuietly(db);
        }

        // The flag defaults to true, so the first favorite ever added flips it, marks the tab as
        // new and adds tab 14; this happens even if the insert above failed.
        boolean isFirstFavorite = PrefStore.getBoolean2("is_first_favorite", true);
        if (isFirstFavorite) {
            PrefStore.putBoolean2("is_first_favorite", false);
            PrefStore.putBoolean2("tab_info_favorite_new", true);
            TabInfo.addTab(14);
        }

        // Reloading keeps the cached list in step with the table, so findCachedFavorTime sees the
        // new row.
        loadFavorites();

        // A bare name such as "a.txt" has no parent File, so no refresh event is posted for it.
        File originFile = new File(filePath);
        if (originFile.getParentFile() != null) {
            RefreshEvent event = new RefreshEvent();
            event.action = RefreshEvent.EventAction.REFRESH;
            event.path = originFile.getParent();
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Every row whose path equals src is moved to dst, whatever its media_type. The cache is
     * reloaded, but unlike add and delete no refresh event is posted.
     */
    public void rename(String src, String dst) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
            return;
        }

        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("path", dst);

            db.update("my_favorite_table", values, "path = ?", new String[]{ src });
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

        loadFavorites();
    }

    /**
     * Rows come back newest first. The cache is assigned after the finally block, so a failed
     * query leaves it holding only the rows read before the failure, often none.
     */
    public List<FileNode> loadFavorites() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<FileNode> list = new ArrayList<>();
        SQLiteOpenHelper dbOpenHelper = ManagerDbHelper.create();
        try {
            db = dbOpenHelper.getReadableDatabase();

            String orderBy = "favor_time DESC";
            cursor = db.query(
                    "my_favorite_table",
                    new String[]{
                            "path",
                            "favor_time",
                            "is_dir",
                            "media_type",
                            "order_index",
                    },
                    null,
                    null,
                    null,
                    null,
                    orderBy
            );

            // The reads below use fixed positions 0 to 4, which follow the order of the projection
            // above, not the column indexes just looked up.
            while (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("favor_time");
                if (columnIndex == -1)
                    continue;
                columnIndex = cursor.getColumnIndex("path");
                if (columnIndex == -1)
                    continue;
                columnIndex = cursor.getColumnIndex("is_dir");
                if (columnIndex == -1)
                    continue;
                columnIndex = cursor.getColumnIndex("media_type");
                if (columnIndex == -1)
                    continue;

                // Older tables may lack the order column
                int orderIndex;
                columnIndex = cursor.getColumnIndex("order_index");
                if (columnIndex == -1) {
                    orderIndex = -1;
                } else {
                    orderIndex = cursor.getInt(4);
                }

                // is_dir was written from a boolean, which SQLite stores as 1 or 0, so comparing
                // with 1 turns it back into a boolean.
                FileNode node = new FileNode(
                        cursor.getString(0),
                        cursor.getLong(1),
                        1 == cursor.getInt(2),
                        cursor.getInt(3),
                        orderIndex
                );
                list.add(node);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both the database and the cursor are closed in every case, including the early exit
            // through the catch block.
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }

        favorites = list;
        return list;
    }

    /**
     * Returns the first positive favor_time for the exact path and media type. A row holding 0 is
     * skipped, and an empty path, no match or an error all give 0.
     */
    public long getFavorTime(String filePath, int type) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "my_favorite_table",
                    new String[] { "favor_time" },
                    "path = ? and media_type = ?",
                    new String[] { filePath, String.valueOf(type) },
                    null,
                    null,
                    null
            );

            while (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("favor_time");
                if (columnIndex == -1)
                    continue;
                if (cursor.getLong(0) > 0) {
                    return cursor.getLong(0);
                }
            }
            // This return still passes through the finally block, so the cursor and database are
            // closed before the value leaves.
            return 0L;
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }
        return 0;
    }

    /**
     * Loops over a copy of the current snapshot and matches both the path and the level. The
     * node's getSize value is returned as the time, and 0 comes back when the cache is null, empty
     * or has no match.
     */
    public long findCachedFavorTime(String filePath, int type) {
        if (favorites != null && favorites.size() > 0) {
            List<FileNode> list = new ArrayList<FileNode>(favorites);
            for (FileNode node : list) {
                if (TextUtils.equals(node.getName(), filePath) && type == node.getLevel()) {
                    return node.getSize();
                }
            }
        }
        return 0;
    }

    /**
     * All updates share one transaction, so an exception partway through rolls back every order
     * change. getWritableDatabase sits outside the try block, so its exception reaches the caller,
     * and the cache is not reloaded afterwards.
     */
    public void updateOrder(List<FileNode> nodes) {
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One ContentValues is reused; each put overwrites the single order_index key, so each
        // update writes only the current node's index.
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            FileNode node;
            for (int i = 0; i < nodes.size(); i++) {
                node = nodes.get(i);
                values.put("order_index", Integer.valueOf(node.getIndex()));
                // Matching on path alone sets the same index on every media_type row of that path.
                db.update("my_favorite_table", values, "path = ?", new String[]{ node.getName() });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Deletes only the row with this path and level, then reloads the cache and refreshes the
     * parent folder.
     */
    public void removeFavorite(String filePath, int level) {
        deleteItem(new FileNode(filePath, level));
        loadFavorites();

        File originFile = new File(filePath);
        if (originFile.getParentFile() != null) {
            RefreshEvent event = new RefreshEvent();
            event.action = RefreshEvent.EventAction.REFRESH;
            event.path = originFile.getParent();
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Removes every row for the path across all media types. Passing false skips the reload and
     * the event, which lets batch callers do both once at the end.
     */
    public void deleteByPath(String filePath, boolean loadFavorites) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete("my_favorite_table", "path = ?", new String[]{filePath});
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

        if (loadFavorites) {
            loadFavorites();

            File originFile = new File(filePath);
            if (originFile.getParentFile() != null) {
                RefreshEvent event = new RefreshEvent();
                event.action = RefreshEvent.EventAction.REFRESH;
                event.path = originFile.getParent();
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Each path is deleted without a reload, then the cache is reloaded once. Only the parent of
     * the first path gets a refresh event, so paths in other folders get none.
     */
    public void deleteByPaths(List<String> paths) {
        if (paths == null || paths.size() == 0)
            return;

        for (String path : paths) {
            deleteByPath(path, false);
        }
        loadFavorites();

        File originFile = new File(paths.get(0));
        if (originFile.getParentFile() != null) {
            RefreshEvent event = new RefreshEvent();
            event.action = RefreshEvent.EventAction.REFRESH;
            event.path = originFile.getParent();
            EventBus.getDefault().post(event);
        }
    }

    /**
     * A null node is ignored. The delete matches path and media type, and the cache is not
     * reloaded here; removeFavorite and deleteItems reload after calling it.
     */
    public void deleteItem(FileNode node) {
        if (node == null)
            return;

        SQLiteOpenHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete("my_favorite_table", "path = ? AND media_type = ?", new String[]{node.getName(), String.valueOf(node.getLevel())});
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

    /**
     * Works like deleteByPaths, except that each delete matches both path and media type; the
     * single refresh event goes to the parent of the first node.
     */
    public void deleteItems(List<FileNode> nodes) {
        if (nodes == null || nodes.size() == 0)
            return;

        for (FileNode node : nodes) {
            deleteItem(node);
        }
        loadFavorites();

        File originFile = new File(nodes.get(0).getName());
        if (originFile.getParentFile() != null) {
            RefreshEvent event = new RefreshEvent();
            event.action = RefreshEvent.EventAction.REFRESH;
            event.path = originFile.getParent();
            EventBus.getDefault().post(event);
        }
    }
}
