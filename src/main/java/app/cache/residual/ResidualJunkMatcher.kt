package app.cache.residual

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.core.StringDecryptor
import java.io.File

/**
 * Reads the residual-files rule database that DatabaseCopier puts in place: folders that apps
 * leave on the storage, with the keys of the packages that own each (segments). Its file, table
 * and column names are hidden strings of the app; a database that can't be read gives nothing.
 */
class ResidualJunkMatcher(private val context: Context) {
    private val databaseName = StringDecryptor.decrypt("")
    private val foldersTable = StringDecryptor.decrypt("")
    private val packagesTable = StringDecryptor.decrypt("")
    private val idColumn = StringDecryptor.decrypt("")
    private val hashColumn = StringDecryptor.decrypt("")
    private val packageColumn = StringDecryptor.decrypt("")
    private val pathColumn = StringDecryptor.decrypt("")
    private val segmentsColumn = StringDecryptor.decrypt("")
    private val langColumn = StringDecryptor.decrypt("")

    private fun <T> read(default: T, block: (SQLiteDatabase) -> T): T {
        return try {
            val file = context.getDatabasePath(databaseName)
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use(block)
        } catch (e: Exception) {
            default
        }
    }

    /** The rule folders of the given packages, in the given language, that exist on the storage. */
    fun match(packages: Set<String>, language: String): List<ResidualJunkItem> = read(emptyList()) { db ->
        val found = ArrayList<ResidualJunkItem>()
        for (pkg in packages) {
            db.query(foldersTable, arrayOf(pathColumn, segmentsColumn), "$packageColumn = ? AND $langColumn = ?",
                arrayOf(pkg, language), null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0) ?: continue
                    if (File(path).exists()) found.add(ResidualJunkItem(pkg, path, cursor.getString(1)))
                }
            }
        }
        found
    }

    /** Ids of the rule packages whose key is one of the given (installed) package keys. */
    fun filterInstalled(packageKeys: List<String>): List<Long> = read(emptyList()) { db ->
        val ids = ArrayList<Long>()
        for (key in packageKeys) {
            db.query(packagesTable, arrayOf(idColumn), "$hashColumn = ?", arrayOf(key), null, null, null).use { cursor ->
                while (cursor.moveToNext()) ids.add(cursor.getLong(0))
            }
        }
        ids
    }
}
