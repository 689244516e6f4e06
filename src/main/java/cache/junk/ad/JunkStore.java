/*
 * Thin access layer over the shared app database: each call gets the database instance through the
 * application context and runs one query function against it.
 */
package cache.junk.ad;

import android.content.Context;

import app.core.StringDecryptor;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * 垃圾条目存储
 * <p>描述:垃圾条目存储</p>
 */
public final class JunkStore {
    /**
     * 上下文
     */
    private final Context context;

    public JunkStore(Context context) {
        Intrinsics.checkNotNullParameter(context, StringDecryptor.decrypt(""));
        this.context = context;
    }

    /**
     * 查询垃圾条目
     */
    public final List<JunkItem> queryJunkItems() {
        AppDatabase.AppDatabaseCompanion companion = AppDatabase.companion;
        Context appContext = this.context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, StringDecryptor.decrypt(""));
        // Returns every junk record in table order, as produced by JunkItemsQuery.
        return (List<JunkItem>) companion.getInstance(appContext).query(JunkItemsQuery.INSTANCE);
    }

    /**
     * 按照尺寸查询条目名称
     */
    public final Map<Long, String> namesBySize(String key) {
        Intrinsics.checkNotNullParameter(key, StringDecryptor.decrypt(""));
        AppDatabase.AppDatabaseCompanion companion = AppDatabase.companion;
        Context context = this.context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, StringDecryptor.decrypt(""));
        // Runs a new NamesBySizeQuery for the given key; the key is hashed inside the query, not
        // here.
        return (Map<Long, String>) companion.getInstance(context).query(new NamesBySizeQuery(key));
    }
}
