/* Working replacement for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served here): column types for createTable. */
package org.jetbrains.anko.db

interface SqlTypeModifier {
    val modifier: String
}

interface SqlType {
    val name: String
    val modifier: String?

    operator fun plus(m: SqlTypeModifier): SqlType
}

private class SqlTypeImpl(override val name: String, override val modifier: String? = null) : SqlType {
    override fun plus(m: SqlTypeModifier): SqlType =
        SqlTypeImpl(name, if (modifier == null) m.modifier else "$modifier ${m.modifier}")

    override fun toString(): String = if (modifier == null) name else "$name $modifier"
}

private class SqlTypeModifierImpl(override val modifier: String) : SqlTypeModifier

val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val TEXT: SqlType = SqlTypeImpl("TEXT")

val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifierImpl("PRIMARY KEY")
val NOT_NULL: SqlTypeModifier = SqlTypeModifierImpl("NOT NULL")
val UNIQUE: SqlTypeModifier = SqlTypeModifierImpl("UNIQUE")
