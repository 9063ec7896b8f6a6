/*
 * Builds values from a Container's components; traced wraps a factory in a TracedTask and returns
 * it inside an EventStoreTask under the given name.
 */
package components

import container.Container
import event.store.EventStoreTask

/** Work that builds a value from a container's components. */
interface TraceableTask {
    fun runTraced(conf: Container): Any?
}

/** A factory run inside a trace section named after it. */
class TracedTask(val factory: TraceableTask) {
    companion object {
        fun traced(name: String, factory: TraceableTask): TraceableTask = EventStoreTask(0, name, TracedTask(factory))
    }
}
