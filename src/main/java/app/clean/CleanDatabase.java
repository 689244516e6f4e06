/*
 * Opens the SQLite database named "clean" at version 1 through Anko's managed helper and hands out
 * one shared helper. Companion.get returns the cached instance or builds one from the application
 * context, and the constructor stores itself in the static field so that later calls reuse it.
 * onCreate builds the whitelist table with a unique package-name column. onUpgrade only checks its
 * argument, so raising the version would leave the schema unchanged.
 */
package app.clean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;
import org.jetbrains.anko.db.SqlTypesKt;

import kotlin.TuplesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CleanDatabase extends ManagedSQLiteOpenHelper {

    // кэш экземпляра
    private static CleanDatabase instance;
    public static final Companion companion = new Companion(null);

    private CleanDatabase(Context context) {
        super(context, "clean", null, 1);
        // The instance is cached here rather than in get, so every construction, including one
        // through the public marker constructor, replaces the cached helper.
        instance = this;
    }

    /**
     * Delegates to the private constructor and ignores the marker argument. Companion.get builds
     * the helper through this constructor.
     */
    public CleanDatabase(Context context, DefaultConstructorMarker defaultConstructorMarker) {
        this(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The true flag asks Anko for CREATE TABLE IF NOT EXISTS. UNIQUE on pkg_name makes a
        // second insert of the same package fail instead of adding a duplicate row.
        // InsertEntryAction fills only pkg_name and app_name, so SQLite assigns id through the
        // integer primary key and ext1 to ext4 stay null.
        Intrinsics.checkNotNullParameter(db, "db");
        // создание таблицы белого списка
        DatabaseKt.createTable(db, "Clean_WhiteList", true,
                TuplesKt.to("id", SqlTypesKt.getINTEGER()
                        .plus(SqlTypesKt.getPRIMARY_KEY()).plus(SqlTypesKt.getUNIQUE())),
                TuplesKt.to("pkg_name", SqlTypesKt.getTEXT().plus(SqlTypesKt.getUNIQUE())),
                TuplesKt.to("app_name", SqlTypesKt.getTEXT()),
                TuplesKt.to("ext1", SqlTypesKt.getTEXT()),
                TuplesKt.to("ext2", SqlTypesKt.getTEXT()),
                TuplesKt.to("ext3", SqlTypesKt.getTEXT()),
                TuplesKt.to("ext4", SqlTypesKt.getTEXT()));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing runs beyond the null check, so existing tables are kept as they are on any
        // version change.
        Intrinsics.checkNotNullParameter(db, "db");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Synchronized on the companion, so two threads cannot both see null and build two
         * helpers. The application context is passed so that the cached helper does not keep the
         * caller's context, such as an Activity, reachable.
         */
        public final synchronized CleanDatabase get(Context ctx) {
            CleanDatabase cleanDatabase;
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            cleanDatabase = CleanDatabase.getInstance();
            if (cleanDatabase == null) {
                Context applicationContext = ctx.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "ctx.applicationContext");
                cleanDatabase = new CleanDatabase(applicationContext, null);

                // конструктор установит instance
            }
            return cleanDatabase;
        }
    }

    public static final CleanDatabase getInstance() {
        return instance;
    }
}
