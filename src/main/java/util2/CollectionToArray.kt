/*
 * Copies a collection's elements into an Object array and treats size only as a first guess. If
 * the iterator yields more elements, the array grows by about half; if it yields fewer, the result
 * is trimmed. toArray always allocates or returns a shared empty array, while b reuses the
 * caller's array when it is large enough.
 */
package util2

public object CollectionToArray {
    /**
     * Every empty result from toArray is this same instance, so callers must not write into it
     * expecting a private copy.
     */
    private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

    public fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size != 0) {
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                var array = kotlin.arrayOfNulls<Any>(size)
                var i = 0
                while (true) {
                    array[i++] = iterator.next()
                    if (i >= array.size) {
                        if (!iterator.hasNext()) {
                            return array
                        }
                        // ushr binds looser than the arithmetic, so this is (i*3+1) shifted right
                        // once: i=4 gives 6. When that no longer exceeds i, capacity is clamped to
                        // 2147483645, and OutOfMemoryError is thrown if i has already reached it.
                        var newCapacity: Int = i * 3 + 1 ushr 1
                        if (newCapacity <= i) {
                            if (i >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                            newCapacity = 2147483645
                        }
                        array = array.copyOf(newCapacity)
                    } else {
                        if (!iterator.hasNext()) {
                            // The iterator ran out before size, so the copy is trimmed to the i
                            // elements read.
                            return array.copyOf(i)
                        }
                    }
                }
            }
        }
        return EMPTY_ARRAY
    }


    /**
     * Fills the given array when it holds at least size slots, otherwise a new array of the same
     * component type; for an empty collection it nulls array[0] and returns the given array.
     */
    public fun b(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            if (array.size > 0) {
                array.set(0, null)
            }
            return array
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (array.size > 0) {
                array.set(0, null)
            }
            return array
        }
        var result: Array<Any?> = if (size <= array.size) {
            array
        } else {
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        }
        var v = 0
        while (true) {
            result.set(v++, iterator.next())
            if (v >= result.size) {
                if (!iterator.hasNext()) {
                    break
                }
                // Same growth and clamp as in toArray: v=4 grows to 6.
                var newCapacity: Int = v * 3 + 1 ushr 1
                if (newCapacity <= v) {
                    if (v >= 2147483645) {
                        throw OutOfMemoryError()
                    }
                    newCapacity = 2147483645
                }
                result = result.copyOf(newCapacity)
            } else {
                if (!iterator.hasNext()) {
                    // When the caller's array had room to spare, a null after the last element
                    // marks where the collection ended; for example, 2 elements in a 5-slot array
                    // leave index 2 null.
                    if (result === array) {
                        array.set(v, null)
                        return array
                    }
                    return result.copyOf(v)
                }
            }
        }
        // Reached only when the elements exactly fill result, so no null marker is written.
        return result
    }
}
