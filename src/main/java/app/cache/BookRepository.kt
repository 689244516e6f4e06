package app.cache

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.core.StringDecryptor

/**
 * Reads the app-cache rule database that DatabaseCopier puts in place. Its file, table and column
 * names are hidden strings of the app (StringDecryptor); a database that can't be opened or read
 * gives no rules, no names and no values.
 */
class BookRepository(private val context: Context) {
    private val databaseName = StringDecryptor.decrypt("")
    private val rulesTable = StringDecryptor.decrypt("")
    private val namesTable = StringDecryptor.decrypt("")
    private val pathsTable = StringDecryptor.decrypt("")
    private val packageColumn = StringDecryptor.decrypt("")
    private val packageKeyColumn = StringDecryptor.decrypt("")
    private val pathColumn = StringDecryptor.decrypt("")
    private val subPathColumn = StringDecryptor.decrypt("")
    private val typeColumn = StringDecryptor.decrypt("")
    private val keyColumn = StringDecryptor.decrypt("")
    private val langColumn = StringDecryptor.decrypt("")
    private val valueColumn = StringDecryptor.decrypt("")

    private fun <T> read(default: T, block: (SQLiteDatabase) -> T): T {
        return try {
            val file = context.getDatabasePath(databaseName)
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use(block)
        } catch (e: Exception) {
            default
        }
    }

    private fun Cursor.text(column: String): String? {
        val index = getColumnIndex(column)
        return if (index < 0) null else getString(index)
    }

    /** The name of key in the first of the languages that has one, else "". */
    fun queryValue(key: String?, tags: Array<String>): String = read("") { db ->
        for (tag in tags) {
            db.query(namesTable, arrayOf(valueColumn), "$keyColumn = ? AND $langColumn = ?",
                arrayOf(key ?: "", tag), null, null, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    val value = cursor.getString(0)
                    if (!value.isNullOrEmpty()) return@read value
                }
            }
        }
        ""
    }

    /** Puts the stored value of each key of the map in it. */
    fun fillValues(values: HashMap<String, String>) = read(Unit) { db ->
        for (key in values.keys.toList()) {
            db.query(pathsTable, arrayOf(valueColumn), "$keyColumn = ?", arrayOf(key), null, null, null).use { cursor ->
                if (cursor.moveToFirst()) values[key] = cursor.getString(0)
            }
        }
    }

    /** The installed apps the rules know, each with its rules as chapters. */
    fun loadJunkEntries(apps: List<Bookshelf>): List<Bookshelf> = read(emptyList()) { db ->
        val found = ArrayList<Bookshelf>()
        for (app in apps) {
            db.query(rulesTable, null, "$packageColumn = ?", arrayOf(app.subtitle ?: ""), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val entry = CacheFileEntry()
                    entry.packageName = cursor.text(packageColumn)
                    entry.packageKey = cursor.text(packageKeyColumn)
                    entry.rawPath = cursor.text(pathColumn)
                    entry.subPath = cursor.text(subPathColumn)
                    entry.type = cursor.text(typeColumn)?.toIntOrNull() ?: 0
                    entry.key = cursor.text(keyColumn)
                    app.chapters.add(entry)
                }
            }
            if (app.chapters.isNotEmpty()) found.add(app)
        }
        found
    }
}
