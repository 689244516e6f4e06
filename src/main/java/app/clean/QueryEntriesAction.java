/*
 * Reads every whitelist row, taking only package and app name, sorts the rows by app name
 * ascending and maps each one to a JunkEntry through EntryMapper. getEntries runs the shared
 * instance. The cursor is closed both when parsing finishes and when it throws, and the original
 * error is rethrown in the failing case.
 */
package app.clean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.util.List;

import app.junk.whitelist.JunkEntry;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.SelectQueryBuilder;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.db.SqlParsersKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class QueryEntriesAction extends Lambda<List<? extends JunkEntry>> implements Function1<SQLiteDatabase, List<? extends JunkEntry>> {
    public static final QueryEntriesAction instance = new QueryEntriesAction();

    QueryEntriesAction() {
        super(1);
    }

    @Override
    public final List<JunkEntry> invoke(SQLiteDatabase database) {
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // выборка с сортировкой по имени приложения
        SelectQueryBuilder query =
                DatabaseKt.select(database,
                                "Clean_WhiteList",
                                "pkg_name", "app_name")
                        .orderBy("app_name", org.jetbrains.anko.db.SqlOrderDirection.ASC);
        // A new mapper is built on each call. It holds no state, so sharing one would also work.
        EntryMapper mapper = new EntryMapper();
        Closeable closeable = query.execInternal();
        List list;
        try {
            // parseList walks every row, so an empty table gives an empty list. The row maps are
            // keyed by the selected column names, pkg_name and app_name, which are the keys
            // EntryMapper reads.
            list = SqlParsersKt.parseList((Cursor) closeable, mapper);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // Closes the cursor before the rethrow takes effect and attaches any close failure
                // to e as a suppressed exception.
                CloseableKt.closeFinally(closeable, e);
            }
        }
        CloseableKt.closeFinally(closeable, null);
        return list;
    }
}
