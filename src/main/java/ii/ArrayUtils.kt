/*
 * Creates a typed array of a given size with the same runtime component type as a reference array,
 * and rejects an end index beyond a size.
 */
package ii

internal inline fun <T> newArrayLike(reference: Array<T>, initialSize: Int): Array<T> =
    java.lang.reflect.Array.newInstance(reference.javaClass.componentType, initialSize) as Array<T>

internal fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}
