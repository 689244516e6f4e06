/*
 * Deletes the whitelist row whose package name equals the captured name and returns the number of
 * rows affected, 0 when none matched. removePackage builds one action per call.
 */
package app.clean;

import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DeleteEntryAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    final String $pkgName;

    DeleteEntryAction(String pkgName) {
        super(1);
        this.$pkgName = pkgName;
    }

    @Override
    public final Integer invoke(SQLiteDatabase database) {
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // The name is passed as a bound argument, not spliced into the SQL, so quotes in it cannot
        // change the where clause.
        return database.delete(
                "Clean_WhiteList",
                "pkg_name = ?",
                new String[]{$pkgName});
    }
}
