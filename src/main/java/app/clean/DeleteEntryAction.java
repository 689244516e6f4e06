package app.clean;

import android.database.sqlite.SQLiteDatabase;

import functions.Function1;

import util2.Intrinsics;
import util2.Lambda;

final class DeleteEntryAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    final String $pkgName;

    DeleteEntryAction(String pkgName) {
        super(1);
        this.$pkgName = pkgName;
    }

    @Override
    public final Integer invoke(SQLiteDatabase database) {
        Intrinsics.f(database, "$this$use");
        // pkgName is bound as a "?" argument, not pasted into the SQL, so quotes in it cannot
        // change the statement. The result is the number of rows deleted.
        return database.delete(
                "Clean_WhiteList",
                "pkg_name = ?",
                new String[]{$pkgName});
    }
}
