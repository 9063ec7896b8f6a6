/*
 * Pairs a name with a value, and wraps a Context reader together with its name into a traceable
 * task through EventStoreTask.
 */
package platform

import android.content.Context
import components.TraceableTask
import event.store.EventStoreTask

data class ContextValue(val name: String, val value: Any?)

/** Reads a value from the app's Context. */
fun interface ContextValueProvider {
    fun extract(context: Context): Any?

    /** The task that gives this value under [name]. */
    fun named(name: String): TraceableTask = EventStoreTask(19, name, this)
}
