/*
 * Builds an event destination; the builder's priority starts at Priority.DEFAULT and its extras at
 * null.
 */
package transport

import core.Priority

/** Where events go: a named destination, its priority, and optional extras. */
class EventContext(val name: String, val priority: Priority, val extras: String?) {

    class Builder {
        private var name: String? = null
        var priority: Priority = Priority.DEFAULT
        var extras: String? = null

        fun setName(name: String) = apply { this.name = name }

        /**
         * Throws NullPointerException unless setName was called first.
         */
        fun build() = EventContext(name!!, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
