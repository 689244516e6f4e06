/*
 * Query function passed to the database helper. It selects every row of the junk table, maps each
 * row through JunkItemMapper, and closes the cursor on both success and failure.
 */
package cache.junk.ad;

import kotlin.io.CloseableKt;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.StringDecryptor;

import java.io.Closeable;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * 查询垃圾条目
 */
final class JunkItemsQuery extends Lambda<List<? extends JunkItem>> implements Function1<SQLiteDatabase, List<? extends JunkItem>> {

    /**
     * Holds no state, so one shared instance serves every query.
     */
    public static final JunkItemsQuery INSTANCE = new JunkItemsQuery();

    JunkItemsQuery() {
        super(1);
    }

    @Override
    public final List<JunkItem> invoke(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, StringDecryptor.decrypt(""));
        org.jetbrains.anko.db.SelectQueryBuilder cursorQueryBuffer = org.jetbrains.anko.db.DatabaseKt.select(db, StringDecryptor.decrypt(""));
        JunkItemMapper itemMapperBuffer = new JunkItemMapper();
        Closeable cursor = (Closeable) cursorQueryBuffer.execInternal();
        Throwable throwableBuffer = null;

        List resultBuffer;
        try {
            resultBuffer = org.jetbrains.anko.db.SqlParsersKt.parseList((Cursor) cursor, itemMapperBuffer);
        } catch (Throwable throwable) {
            // Keeps the failure so closeFinally can attach any close error to it instead of hiding
            // it.
            throwableBuffer = throwable;
            throw throwable;
        } finally {
            // Closes the cursor whether parsing succeeded or threw.
            CloseableKt.closeFinally(cursor, throwableBuffer);
        }

        return resultBuffer;
    }
}
