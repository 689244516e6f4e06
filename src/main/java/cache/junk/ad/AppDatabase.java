package cache.junk.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function1;

/**
 * The ad-junk rule database. DatabaseCopier puts the file, downloaded from the server, in the
 * databases folder under its (hidden) name; this helper only reads it, so it creates no tables.
 */
public final class AppDatabase extends ManagedSQLiteOpenHelper {
    private static AppDatabase instance;
    public static final AppDatabaseCompanion companion = new AppDatabaseCompanion();

    private AppDatabase(Context context) {
        super(context, StringDecryptor.decrypt(""), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Runs a query on the database, as the queries of this package are written. */
    public <T> T query(Function1<? super SQLiteDatabase, ? extends T> query) {
        return use(query);
    }

    public static final class AppDatabaseCompanion {
        private AppDatabaseCompanion() {
        }

        /** One helper per process, over the application context. */
        public synchronized AppDatabase getInstance(Context context) {
            if (instance == null) {
                instance = new AppDatabase(context.getApplicationContext());
            }
            return instance;
        }
    }
}
