package view.click

import android.content.Context
import android.util.Pair
import java.util.Locale

/**
 * Splits a size in bytes into a number and a unit (B, KB, MB, GB, TB, in steps of 1024), for
 * screens that show the two apart.
 */
class SizeFormatter {
    data class Result(val value: String, val unit: String)

    companion object {
        private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

        /** The value in the largest unit that keeps it at 1 or more; bytes below 1 KB stay in B. */
        @JvmStatic
        fun toValueAndUnit(bytes: Long): Pair<Float, String> {
            var value = bytes.coerceAtLeast(0L).toFloat()
            var index = 0
            while (value >= 1024f && index < UNITS.size - 1) {
                value /= 1024f
                index++
            }
            return Pair(value, UNITS[index])
        }

        /** Whole bytes, one decimal from KB on, for example 1536 gives "1.5" and "KB". */
        @JvmStatic
        fun format(context: Context, bytes: Long): Result {
            val pair = toValueAndUnit(bytes)
            val locale: Locale = context.resources.configuration.locales[0]
            val value = if (pair.second == "B") pair.first.toLong().toString() else String.format(locale, "%.1f", pair.first)
            return Result(value, pair.second)
        }
    }
}
