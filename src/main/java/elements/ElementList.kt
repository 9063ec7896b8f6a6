/*
 * Flattens nested lists into single elements, recursing per item; a null list item throws.
 */
package elements

/** The parts of a format, in the order they are appended; a list appends each of its parts. */
class ElementList(capacity: Int) {
    val elements = ArrayList<Any>(capacity)

    fun append(element: Any) {
        if (element is List<*>) element.forEach { append(it!!) } else elements.add(element)
    }
}
