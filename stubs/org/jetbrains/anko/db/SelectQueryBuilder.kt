/* Working replacement for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served here): a SELECT built step by step. */
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

enum class SqlOrderDirection { ASC, DESC }

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private val columns = ArrayList<String>()
    private val orderBy = ArrayList<String>()
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    fun columns(vararg names: String): SelectQueryBuilder {
        columns.addAll(names)
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else value)
        return this
    }

    /** [select] holds ? for each of [args]. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    /** Runs the query; the caller closes the cursor. */
    fun execInternal(): Cursor {
        val columnsArray = if (columns.isEmpty()) null else columns.toTypedArray()
        val order = if (orderBy.isEmpty()) null else orderBy.joinToString(", ")
        return db.query(false, tableName, columnsArray, selection, selectionArgs, null, null, order, null)
    }
}
