/*
 * Copies an array's elements, in order, into a new List.
 */
package arrays

object ArrayConversions {
    fun <T> toList(array: Array<T>) = array.toList()
}
