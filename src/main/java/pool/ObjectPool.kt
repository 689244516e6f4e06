/*
 * Keeps up to maxSize reusable instances in a fixed array used as a stack: release pushes onto the
 * top and acquire pops the most recently released one, or returns null when empty.
 */
package pool

import androidx.core.util.Pools.Pool

class ObjectPool<T : Any>(maxSize: Int) : Pool<T> {

    private val items: Array<Any?>
    private var size: Int = 0

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxSize)
    }

    private fun contains(instance: T): Boolean {
        var i = 0
        while (i < size) {
            if (items[i] === instance) {
                return true
            }
            i += 1
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? {
        if (size > 0) {
            size -= 1
            val instance = items[size]
            // Clearing the popped slot stops the pool from keeping a reference to an instance it
            // has handed out.
            items[size] = null
            return instance as T
        }
        return null
    }

    override fun release(instance: T): Boolean {
        // The check compares by reference, so releasing the same instance twice throws
        // IllegalStateException, while an equal but distinct object is accepted.
        check(!contains(instance)) { "Already in the pool!" }
        if (size < items.size) {
            items[size] = instance
            size += 1
            return true
        }
        return false
    }
}
