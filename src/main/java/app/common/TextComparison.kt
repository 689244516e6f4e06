package app.common

import java.text.Collator
import java.util.Locale

/** Orders two labels as the user's language sorts them; a missing label comes first. */
class TextComparison(private val first: String?, private val second: String?) {
    fun result(): Int {
        if (first == null || second == null) return compareValues(first, second)
        return Collator.getInstance(Locale.getDefault()).compare(first, second)
    }
}
