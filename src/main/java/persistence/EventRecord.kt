/*
 * Value types for stored events: a record pairs a row id and a context with its event, and an
 * event changes only by way of a builder.
 */
package persistence

import transport.EventContext

class EventRecord(val id: Long, val context: EventContext, val event: Event)

/** An event's payload and its metadata. */
class Event(val payload: ByteArray, val metadata: Map<String, String>) {
    /**
     * The builder gets a copy of the metadata, so its additions leave this event unchanged.
     */
    fun toBuilder() = Builder(payload, LinkedHashMap(metadata))

    class Builder(val payload: ByteArray, val metadata: LinkedHashMap<String, String>) {
        // A repeated name replaces its earlier value.
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        fun build() = Event(payload, metadata)
    }
}

data class EventMetadata(val name: String, val value: String)

interface Executable {
    fun execute(): Any?
}
