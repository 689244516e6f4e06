/*
 * A stateless callback, shared through its static instance, that WhiteListManager.clearAll runs
 * against the open database to delete whitelist rows and return Anko's count of removed rows.
 */
package app.clean;

import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.db.DatabaseKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Pair;

final class ClearEntriesAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    public static final ClearEntriesAction instance = new ClearEntriesAction();

    ClearEntriesAction() {
        // An arity of 1 matches the single database argument taken by invoke.
        super(1);
    }

    @Override
    public final Integer invoke(SQLiteDatabase database) {
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // удаление всех строк (условие по умолчанию)
        return DatabaseKt.delete(database, "Clean_WhiteList", "", new Pair[0]);
    }
}
