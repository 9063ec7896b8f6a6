/*
 * Reads the stored entries off the caller's thread. The first entry to fetch parks the coroutine
 * and schedules a resume on executor, which defaults to the IO dispatcher. The re-entry with label
 * 1 reads the preferences on that thread and returns the list.
 */
package app.manifest

import coroutines.SuspensionState
import java.util.concurrent.Executor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/** Reads the store on the IO threads. */
class ManifestStoreClient(val store: DeviceManifestStore, val executor: Executor = Dispatchers.IO.asExecutor()) {

    /** Suspends to an IO thread, then gives back what the store holds. */
    fun fetch(arg: Any?, state: SuspensionState): Any? {
        val call = if (state is StoreCallContinuation && state.label and Int.MIN_VALUE != 0) {
            state.apply { label -= Int.MIN_VALUE }
        } else {
            StoreCallContinuation(this, state)
        }
        if (call.label == 0) {
            call.label = 1
            // Resumed with null; the value isn't used, since the resume only changes the thread.
            executor.execute { call.resumeWith(Result.success(null)) }
            return COROUTINE_SUSPENDED
        }
        return store.entries()
    }
}
