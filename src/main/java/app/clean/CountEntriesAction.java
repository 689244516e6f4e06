/*
 * Counts whitelist rows with SELECT COUNT(*), and WhiteListManager.getCount runs the shared
 * instance through the helper's use. The cursor is closed on both paths. On success it is closed
 * after parsing; on failure it is closed with the exception attached, and the exception is
 * rethrown.
 */
package app.clean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.RowParser;
import org.jetbrains.anko.db.SelectQueryBuilder;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.db.SqlParsersKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CountEntriesAction extends Lambda<Long> implements Function1<SQLiteDatabase, Long> {

    public static final CountEntriesAction instance = new CountEntriesAction();

    CountEntriesAction() {
        super(1);
    }

    @Override
    public final Long invoke(SQLiteDatabase database) {
        Intrinsics.checkNotNullParameter(database, "$this$use");
        SelectQueryBuilder query = DatabaseKt.select(database, "Clean_WhiteList", "COUNT(*)");
        // Anko's long parser reads the first column of a row as a Long.
        RowParser<Long> reader = SqlParsersKt.getLongParser();
        Closeable closeable = query.execInternal();
        Object obj;
        try {
            // parseSingle expects exactly one row. COUNT(*) without grouping always yields one,
            // holding 0 for an empty table.
            obj = SqlParsersKt.parseSingle((Cursor) closeable, reader);
        } catch (Throwable th) {
            try {
                // Rethrowing inside try lets finally close the cursor first. closeFinally adds any
                // close failure to th as a suppressed exception.
                throw th;
            } finally {
                CloseableKt.closeFinally(closeable, th);
            }
        }
        CloseableKt.closeFinally(closeable, null);
        return (Long) obj;
    }
}
