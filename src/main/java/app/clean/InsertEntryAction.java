/*
 * Inserts one whitelist row built from the captured JunkEntry, setting only package and app name,
 * and returns the insert result as the new row id.
 */
package app.clean;

import android.database.sqlite.SQLiteDatabase;

import kotlin.TuplesKt;

import app.junk.whitelist.JunkEntry;

import org.jetbrains.anko.db.DatabaseKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class InsertEntryAction extends Lambda<Long> implements Function1<SQLiteDatabase, Long> {

    final JunkEntry $item;

    InsertEntryAction(JunkEntry $item) {
        super(1);
        this.$item = $item;
    }

    @Override
    public final Long invoke(SQLiteDatabase database) {
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // Because pkg_name is UNIQUE, inserting a package that is already listed fails.
        // SQLiteDatabase.insert reports that failure as -1 rather than throwing.
        return DatabaseKt.insert(database, "Clean_WhiteList",
                TuplesKt.to("pkg_name", this.$item.getPackageName()),
                TuplesKt.to("app_name", this.$item.getAppName()));
    }
}
