/*
 * Opens the version 1 SQLite database holding safe_folder_table through one process-wide helper.
 * getInstance builds the helper once, with the Context from that first call, and reuses it for
 * every later call whatever the argument.
 */
package safefolder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class SafeFolderDbHelper extends SQLiteOpenHelper {


    public SafeFolderDbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    private static SafeFolderDbHelper instance;

    public static SafeFolderDbHelper getInstance(Context context) {
        if (instance == null) {
            String DB_NAME = "safe.db";
            // On API 23 through 26 the name becomes an absolute path from the context's
            // getDatabasePath. With a DatabaseContext that path already points into the safe
            // folder. Other versions pass the bare name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 27) {
                DB_NAME = context.getDatabasePath(DB_NAME).getAbsolutePath();
            }
            instance = new SafeFolderDbHelper(context, DB_NAME);
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists safe_folder_table (_id integer primary key autoincrement,path text,"
                + "origin_path text,modify_time integer,extra_1 text)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
