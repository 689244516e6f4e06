/* Working replacement for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served here): turning cursor rows into values. */
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteException

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

val LongParser: RowParser<Long> = object : RowParser<Long> {
    override fun parseRow(columns: Array<Any?>): Long {
        if (columns.size != 1) {
            throw SQLiteException("Invalid row: row for LongParser must contain exactly one column")
        }
        return columns[0] as Long
    }
}

fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) {
        throw SQLiteException("parseSingle accepts only cursors with a single entry")
    }
    moveToFirst()
    return parser.parseRow(readRow())
}

fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) {
        list.add(parser.parseRow(readRowAsMap()))
    }
    return list
}

private fun Cursor.readValue(index: Int): Any? = when (getType(index)) {
    Cursor.FIELD_TYPE_NULL -> null
    Cursor.FIELD_TYPE_INTEGER -> getLong(index)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
    Cursor.FIELD_TYPE_BLOB -> getBlob(index)
    else -> getString(index)
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { readValue(it) }

private fun Cursor.readRowAsMap(): Map<String, Any?> {
    val map = HashMap<String, Any?>(columnCount)
    for (i in 0 until columnCount) {
        map[getColumnName(i)] = readValue(i)
    }
    return map
}
