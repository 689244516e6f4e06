/*
 * Wraps a Context so that databases opened through it live under FileUtil.safeFolderDir instead of
 * the app's default database directory.
 */
package safefolder.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import app.util.FileUtil;

import java.io.File;

public class DatabaseContext extends ContextWrapper {
    public DatabaseContext(Context context) {
        super(context);
    }

    // Databases are kept in the safe folder directory
    @Override
    public File getDatabasePath(String name) {
        File result = new File(FileUtil.safeFolderDir, name);
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Goes through getDatabasePath so the file lands in the same directory, and the mode
        // argument is not passed on.
        SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        return result;
    }
}
