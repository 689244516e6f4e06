/*
 * Working replacement for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served here): an open helper
 * shared by its users, and the table helpers the code calls, over android.database.sqlite. Values always
 * go to SQLite as bound parameters.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var database: SQLiteDatabase? = null

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        val db = database?.takeIf { it.isOpen } ?: writableDatabase
        database = db
        return db
    }

    @Synchronized
    private fun closeDatabase() {
        openCount--
        if (openCount == 0) {
            database?.close()
            database = null
        }
    }

    /** Runs [f] on the database; it stays open while any caller is inside, and is closed after the last. */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString(", ") { "`${it.first}` ${it.second}" }
    execSQL("CREATE TABLE $ifNotExistsText`$tableName`($columnsText)")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    return insert(tableName, null, values.toContentValues())
}

/** [whereClause] names its values as {name}; each becomes a bound parameter taken from [args]. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) {
        return delete(tableName, null, null)
    }
    val (selection, selectionArgs) = bindNamedArguments(whereClause, args.toMap())
    return delete(tableName, selection, selectionArgs)
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName).columns(*columns)

internal fun bindNamedArguments(whereClause: String, args: Map<String, Any>): Pair<String, Array<String>> {
    val values = ArrayList<String>()
    val selection = Regex("\\{([^}]+)\\}").replace(whereClause) { match ->
        val name = match.groupValues[1]
        val value = args[name] ?: throw IllegalStateException("Can't find a value for the argument $name")
        values.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
        "?"
    }
    return selection to values.toTypedArray()
}

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Byte -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Short -> values.put(key, value)
            is String -> values.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return values
}
