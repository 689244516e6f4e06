/*
 * Removes list elements in place by predicate, and adds elements from an Iterable or an Array to a
 * mutable collection. Each function returns true only when the collection changed.
 */
package ii

import java.util.RandomAccess

public fun <T> MutableList<T>.removeAllMatching(predicate: (T) -> Boolean): Boolean {
    return filterInPlace(predicate, true)
}

/**
 * Removes through the iterator as it walks, so it works for any mutable iterable without indexing.
 */
private fun <T> MutableIterable<T>.filterInPlace(predicate: (T) -> Boolean, predicateResultToRemove: Boolean): Boolean {
    var removed = false
    val each = iterator()
    while (each.hasNext()) {
        if (predicate(each.next()) == predicateResultToRemove) {
            each.remove()
            removed = true
        }
    }
    return removed
}

// Compacts kept elements to the front, then trims the tail.
private fun <T> MutableList<T>.filterInPlace(predicate: (T) -> Boolean, predicateResultToRemove: Boolean): Boolean {
    // Lists without RandomAccess fall back to iterator removal, where indexed access could be
    // slow.
    if (this !is RandomAccess) {
        return (this as MutableIterable<T>).filterInPlace(predicate, predicateResultToRemove)
    }

    var writeIndex = 0
    for (readIndex in this.indices) {
        val element = this[readIndex]
        if (predicate(element) != predicateResultToRemove) {
            if (writeIndex != readIndex)
                this[writeIndex] = element
            writeIndex++
        }
    }
    if (writeIndex < this.size) {
        // Removes from the end backwards, so no remaining element has to shift. Example: with
        // [1,2,3,4] and a predicate removing even numbers, compaction gives [1,3,3,4] and
        // writeIndex 2, then indices 3 and 2 are removed, leaving [1,3].
        for (removeIndex in this.lastIndex downTo writeIndex)
            removeAt(removeIndex)
        return true
    }
    return false
}

/**
 * A Collection is handed straight to addAll. Any other Iterable is added item by item, and the
 * result is true if any add reported a change.
 */
public fun <T> MutableCollection<in T>.addAllIterable(elements: Iterable<T>): Boolean = when (elements) {
    is Collection -> addAll(elements)
    else -> {
        var result = false
        for (item in elements)
            if (add(item)) result = true
        result
    }
}

public fun <T> MutableCollection<in T>.addAllArray(elements: Array<out T>): Boolean = addAll(elements.asList())
