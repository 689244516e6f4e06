package cache.junk.ad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import ii.d0_2;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import vi.l_2;

import util2.m_2;
import util2.n_2;

/**
 * 按照尺寸查询条目名称
 */
final class NamesBySizeQuery extends n_2<Map<Long, ? extends String>> implements l_2<SQLiteDatabase, Map<Long, ? extends String>> {

    final String key;

    NamesBySizeQuery(String key) {
        super(1);
        this.key = key;
    }

    @Override
    public final Map<Long, String> invoke(SQLiteDatabase db) {
        m_2.f(db, StringDecryptor.decrypt(""));
        rq.g_2 cursorQueryLastStringBuffer = rq.b_2.g(db, StringDecryptor.decrypt(""));
        String wereClause = StringDecryptor.decrypt("");
        String hashedKey = CryptoUtils.md5Hex(StringDecryptor.decrypt("") + key + StringDecryptor.decrypt(""));
        m_2.c(hashedKey);
        String[] whereClauseParams = new String[]{hashedKey};

        List mapList;
        Closeable cursor = (Closeable) cursorQueryLastStringBuffer.f(wereClause, whereClauseParams).b();
        Throwable mapListLastStringBuffer = null;
        try {
            mapList = rq.j_2.c((Cursor) cursor, new NamesBySizeMapper());
        } catch (Throwable throwable) {
            mapListLastStringBuffer = throwable;
            throw throwable;
        } finally {
            si.b_2.a(cursor, mapListLastStringBuffer);
        }

        return d0_2.l(mapList);
    }
}
