/*
 * Looks components up by their exact class key; an unregistered class gives null.
 */
package container

/** Components by type. */
class Container(private val components: Map<Class<*>, Any>) {
    fun get(type: Class<*>): Any? = components[type]
}
