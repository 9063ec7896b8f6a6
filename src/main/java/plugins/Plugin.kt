/*
 * Declares a keyed plugin interface and an attribute key that compares by name.
 */
package plugins

/** A plugin, installed under its key. */
interface Plugin<C, P> {
    val key: Any
}

/** The key that names an attribute. */
data class AttributeKey(val name: String)
