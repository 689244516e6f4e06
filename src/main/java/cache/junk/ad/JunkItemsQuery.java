package cache.junk.ad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.StringDecryptor;

import java.io.Closeable;
import java.util.List;

import vi.l_2;

import util2.m_2;
import util2.n_2;

/**
 * 查询垃圾条目
 */
final class JunkItemsQuery extends n_2<List<? extends JunkItem>> implements l_2<SQLiteDatabase, List<? extends JunkItem>> {

    public static final JunkItemsQuery INSTANCE = new JunkItemsQuery();

    JunkItemsQuery() {
        super(1);
    }

    @Override
    public final List<JunkItem> invoke(SQLiteDatabase db) {
        m_2.f(db, StringDecryptor.decrypt(""));
        rq.g_2 cursorQueryBuffer = rq.b_2.g(db, StringDecryptor.decrypt(""));
        JunkItemMapper itemMapperBuffer = new JunkItemMapper();
        Closeable cursor = (Closeable) cursorQueryBuffer.b();
        Throwable throwableBuffer = null;

        List resultBuffer;
        try {
            resultBuffer = rq.j_2.c((Cursor) cursor, itemMapperBuffer);
        } catch (Throwable throwable) {
            throwableBuffer = throwable;
            throw throwable;
        } finally {
            si.b_2.a(cursor, throwableBuffer);
        }

        return resultBuffer;
    }
}
