/*
 * Keeps one chosen package and target activity per MIME type in def_open_pkg, with the activity
 * stored in the extra_1 column. setDefaultPackage replaces the choice for a type,
 * getDefaultPackage reads it back as a package/activity pair, and clearDefaults deletes every
 * choice. Each call opens its own database through ManagerDbHelper and prints errors instead of
 * throwing them.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

public class DefaultOpenPackageStore {

    public void setDefaultPackage(String mimeType, String packageName, String targetActivity) {
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            if (database.isOpen()) {
                // Deleting before inserting makes each call replace any earlier choice for that
                // MIME type rather than add a second row.
                database.delete("def_open_pkg", "mime = ?", new String[] {mimeType});
                ContentValues values = new ContentValues();
                values.put("mime", mimeType);
                values.put("pkg_name", packageName);
                values.put("extra_1", targetActivity);
                database.insert("def_open_pkg", null, values);
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a pair of package name then target activity from the first matching row, or null
     * when nothing matches, a column is absent or the query fails.
     */
    public Pair<String, String> getDefaultPackage(String mimeType) {
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            try (final Cursor cursor = database.query(
                    "def_open_pkg",
                    null,
                    "mime=?",
                    new String[] { mimeType },
                    null, null, null)) {
                if (database.isOpen() && cursor.moveToNext()) {
                    final int iPkgName = cursor.getColumnIndex("pkg_name");
                    final int iTargetActivity = cursor.getColumnIndex("extra_1");
                    if (iPkgName >= 0 && iTargetActivity >= 0) {
                        return Pair.create(cursor.getString(iPkgName), cursor.getString(iTargetActivity));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clearDefaults() {
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            if (database.isOpen()) {
                database.delete("def_open_pkg", null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
