/*
 * Keeps a table mapping each file stored in the safe folder to its original path, so entries can
 * be listed and their origin looked up. Each method wraps the application in a DatabaseContext,
 * passes it to SafeFolderDbHelper, and opens a connection that try-with-resources closes at the
 * end. Exceptions are printed, not thrown. All methods are synchronized on the one holder-created
 * instance, so they run one at a time.
 */
package safefolder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.SafeFolderFile;

public class SafeFolderDao {


    private SafeFolderDao() {
    }

    public static SafeFolderDao getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The nested class is initialized on the first getInstance call, so the instance is created
     * once, under the JVM's class-initialization locking.
     */
    static class SingletonHolder {
        private static final SafeFolderDao instance = new SafeFolderDao();
    }

    /**
     * A null or empty path is ignored. A row stores the path, the original location and the insert
     * time in milliseconds. insertOrThrow turns a failed insert into an exception, which the catch
     * block prints.
     */
    public synchronized void addEntry(String origin_path, String path) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(origin_path)) {
            return;
        }
        Context context = new DatabaseContext(MyApplication.requireApp());
        try (SQLiteDatabase db = SafeFolderDbHelper.getInstance(context).getWritableDatabase()) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("origin_path", origin_path);
            values.put("modify_time", System.currentTimeMillis());
            db.insertOrThrow("safe_folder_table", null, values);
            db.setTransactionSuccessful();
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //remove path & parent folder
    public synchronized void removeEntry(String path) {
        Context context = new DatabaseContext(MyApplication.requireApp());
        try (SQLiteDatabase db = SafeFolderDbHelper.getInstance(context).getWritableDatabase()) {
            db.beginTransaction();
            // Deletes every row whose path equals the argument, including duplicates left by
            // repeated addEntry calls.
            db.delete("safe_folder_table", "path = ? ", new String[]{path});
            db.setTransactionSuccessful();
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // remove safe folder
        File safeParent = new File(path).getParentFile();
        if (safeParent != null && safeParent.exists()) {
            FileUtils.delete(safeParent);
        }
    }

    public synchronized List<SafeFolderFile> listEntries() {
        List<SafeFolderFile> list = new ArrayList<>();
        Context context = new DatabaseContext(MyApplication.requireApp());
        try (SQLiteDatabase db = SafeFolderDbHelper.getInstance(context).getReadableDatabase()) {
            try (Cursor cursor = db.query("safe_folder_table", new String[]{"path", "origin_path"},
                    null,
                    null,
                    null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getColumnIndex("path") != -1 && cursor.getColumnIndex("origin_path") != -1) {
                        // Reads by position, where column 0 is path and 1 is origin_path, matching
                        // the projection order. The getColumnIndex checks only confirm that both
                        // columns exist.
                        SafeFolderFile safeFile = new SafeFolderFile(cursor.getString(0),cursor.getString(1));
                        list.add(safeFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns origin_path from the first row whose path matches, or null when no row matches or
     * the query fails.
     */
    public synchronized String findOriginPath(String path) {
        Context context = new DatabaseContext(MyApplication.requireApp());
        try (SQLiteDatabase db = SafeFolderDbHelper.getInstance(context).getReadableDatabase()) {

            try (Cursor cursor = db.query("safe_folder_table", new String[]{"origin_path"}, "path = ?", new String[]{path},
                    null, null, null)) {
                // On an empty result moveToFirst is false, so control falls through to the null
                // return.
                while (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getColumnIndex("origin_path") != -1) {
                        return cursor.getString(0);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
