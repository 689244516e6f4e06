/*
 * Turns one query row, given as a map from column to value, into a JunkEntry. QueryEntriesAction
 * uses it for each row.
 */
package app.clean;

import java.util.Map;

import app.junk.whitelist.JunkEntry;

import org.jetbrains.anko.db.MapRowParser;

import kotlin.jvm.internal.Intrinsics;

public final class EntryMapper implements MapRowParser<JunkEntry> {

    EntryMapper() {
    }

    @Override
    public JunkEntry parseRow(Map<String, ? extends Object> columns) {
        Intrinsics.checkNotNullParameter(columns, "columns");
        // String.valueOf turns a missing or null column into the text "null" instead of throwing.
        String appName = String.valueOf(columns.get("app_name"));
        String pkgName = String.valueOf(columns.get("pkg_name"));
        return new JunkEntry(pkgName, appName);
    }
}
