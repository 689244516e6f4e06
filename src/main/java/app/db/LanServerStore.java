/*
 * Persists LAN server entries in lan_server_table and rebuilds them as FileSystem objects. save
 * inserts a row when given id 0 and updates the row with that _id otherwise. getAll reads every
 * row back and turns only SMB rows into SmbRemoteStorage. updateShowName and delete find rows by
 * comparing _id with the FileSystem's connection id. Each method opens its own helper and
 * database, and failures are printed rather than thrown.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.util.IoUtils;

import filesystem.FileSystem;

import storage.smb.SmbRemoteStorage;

import java.util.ArrayList;
import java.util.List;

public class LanServerStore {
    /**
     * Column order for the query in getAll; values are read there by name through getColumnIndex,
     * so reordering this array does not change parsing.
     */
    private static String[] lanServerColumns() {
        return new String[]{"_id","host","port","type","user_name","password","show_name","is_anonymous","extra_1","extra_2","extra_3"};
    }

    public static List<FileSystem> getAll() {
        List<FileSystem> servers = new ArrayList<>();
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            // No selection or orderBy is given, so all rows come back in whatever order SQLite
            // returns them.
            cursor = db.query("lan_server_table", lanServerColumns(), null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // A row is skipped when any of the four required columns is missing from the
                // cursor, while optional text columns are read as null through getStringColumn
                // instead.
                if(cursor.getColumnIndex("_id") != -1 && cursor.getColumnIndex("host") != -1 && cursor.getColumnIndex("port") != -1 && cursor.getColumnIndex("type") != -1){
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String host = cursor.getString(cursor.getColumnIndex("host"));
                    int port = cursor.getInt(cursor.getColumnIndex("port"));
                    // Only a stored 1 counts as anonymous; save writes the boolean as 1 or 0, and
                    // a missing column gives false.
                    boolean isAnonymous = cursor.getColumnIndex("is_anonymous") != -1 && cursor.getInt(cursor.getColumnIndex("is_anonymous")) == 1;
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    FileSystem of = null;
                    // The stored type is the Protocol enum name written by save through
                    // type.name(), so an SMB entry arrives here as the literal SMB.
                    switch (type) {
                        case "FTP":
                            // FTP entries are not restored
                            break;
                        case "SMB":
                            // extra_1 holds what save received as uploadDir and is passed as the
                            // last constructor argument.
                            of = new SmbRemoteStorage(id, host, port, getStringColumn(cursor,"show_name"),getStringColumn(cursor, "user_name"),getStringColumn(cursor,"password"),isAnonymous, getStringColumn(cursor, "extra_1"));
                            break;
                        default:
                            break;
                    }
                    if (of != null) {
                        servers.add(of);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan early; rows already parsed are still returned.
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(db);
            IoUtils.closeQuietly(cursor);
        }
        return servers;
    }

    /**
     * Returns null when the column is absent instead of letting getString run with index -1.
     */
    private static String getStringColumn(Cursor cursor, String str) {
        int columnIndex = cursor.getColumnIndex(str);
        if (columnIndex == -1) {
            return null;
        }
        return cursor.getString(columnIndex);
    }

    /**
     * Returns the row id: the new _id from an insert when id is 0, the given id after an update
     * (even when no row had that id), or 0 if anything threw.
     */
    public static long save(long id, String host, FileSystem.Protocol type, int port, String userName, String password, String showName, boolean isAnonymous, String uploadDir, String extra_2, String extra_3) {
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("host", host);
            values.put("port", port);
            values.put("type", type.name());
            values.put("user_name", userName);
            values.put("password", password);
            values.put("show_name", showName);
            values.put("is_anonymous", isAnonymous);
            values.put("extra_1", uploadDir);
            values.put("extra_2", extra_2);
            values.put("extra_3", extra_3);
            // An id of 0 marks a new entry; SQLite autoincrement ids start at 1, so 0 never names
            // a stored row.
            if(id == 0) {
                id = db.insertOrThrow("lan_server_table", null, values);
            }else{
                db.update("lan_server_table", values, "_id = ? ", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Zero reports failure to the caller; because setTransactionSuccessful was not
            // reached, endTransaction below rolls the write back.
            id = 0L;
        } finally {
            if (db != null) {
                // Guards endTransaction for the case where beginTransaction was never reached,
                // such as when opening the database threw.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                IoUtils.closeQuietly(db);
            }
        }
        return id;
    }

    /**
     * Does nothing for a null server or an empty name. Rows are matched by the server id, the
     * FileSystem's connection id.
     */
    public static void updateShowName(FileSystem fileSystem, String newName) {
        if(fileSystem == null || TextUtils.isEmpty(newName)){
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("show_name", newName);
            // Only show_name is replaced; the other columns of the row keep their values.
            db.update("lan_server_table", values, "_id = ? ", new String[]{String.valueOf(fileSystem.getConnectionId())});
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

    public static void delete(FileSystem fileSystem) {
        if(fileSystem == null){
            return;
        }
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Removes the row whose _id equals the connection id; if none matches, nothing changes
            // and no error is raised.
            db.delete("lan_server_table", "_id = ?", new String[]{String.valueOf(fileSystem.getConnectionId())});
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
}
