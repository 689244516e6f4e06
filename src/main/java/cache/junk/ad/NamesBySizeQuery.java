/*
 * Selects the name rows whose key column matches a salted MD5 of the given key, then builds a map
 * from size to name. The cursor is closed on both success and failure.
 */
package cache.junk.ad;

import kotlin.io.CloseableKt;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import kotlin.collections.MapsKt;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * 按照尺寸查询条目名称
 */
final class NamesBySizeQuery extends Lambda<Map<Long, ? extends String>> implements Function1<SQLiteDatabase, Map<Long, ? extends String>> {

    final String key;

    NamesBySizeQuery(String key) {
        super(1);
        this.key = key;
    }

    @Override
    public final Map<Long, String> invoke(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, StringDecryptor.decrypt(""));
        org.jetbrains.anko.db.SelectQueryBuilder cursorQueryLastStringBuffer = org.jetbrains.anko.db.DatabaseKt.select(db, StringDecryptor.decrypt(""));
        String wereClause = StringDecryptor.decrypt("");
        // The key is wrapped in fixed prefix and suffix strings before hashing, so the stored
        // column holds only hashes.
        String hashedKey = CryptoUtils.md5Hex(StringDecryptor.decrypt("") + key + StringDecryptor.decrypt(""));
        Intrinsics.checkNotNull(hashedKey);
        String[] whereClauseParams = new String[]{hashedKey};

        List mapList;
        Closeable cursor = (Closeable) cursorQueryLastStringBuffer.whereSimple(wereClause, whereClauseParams).execInternal();
        Throwable mapListLastStringBuffer = null;
        try {
            mapList = org.jetbrains.anko.db.SqlParsersKt.parseList((Cursor) cursor, new NamesBySizeMapper());
        } catch (Throwable throwable) {
            // Kept so closeFinally can attach a close error to the original failure.
            mapListLastStringBuffer = throwable;
            throw throwable;
        } finally {
            CloseableKt.closeFinally(cursor, mapListLastStringBuffer);
        }

        // If two rows share a size, the later row's name replaces the earlier one.
        return MapsKt.toMap(mapList);
    }
}
