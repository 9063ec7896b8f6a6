/*
 * Runs one load as a hand-written state machine. The first entry asks the repository for entries,
 * and if that suspends, it returns the marker so the caller's coroutine parks. A re-entry with the
 * same state skips the fetch, unwraps the stored result and saves it.
 */
package app.manifest

import coroutines.SuspensionState
import coroutines.WrappedResult
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Loads the entries that [repository] keeps into [store]. */
class ManifestLoader(val store: ManifestStore, val repository: ManifestRepository) {
    companion object {
        @JvmStatic
        fun load(loader: ManifestLoader, state: SuspensionState): Any? {
            // A ManifestLoadContinuation whose label has its top bit set is a re-entry, so the bit
            // is cleared and the state reused; anything else gets a new state wrapping the
            // caller's.
            val call = if (state is ManifestLoadContinuation && state.label and Int.MIN_VALUE != 0) {
                state.apply { label -= Int.MIN_VALUE }
            } else {
                ManifestLoadContinuation(loader, state)
            }
            if (call.label == 0) {
                call.store = loader.store
                call.label = 1
                val fetched = loader.repository.fetch(null, call)
                if (fetched === COROUTINE_SUSPENDED) return fetched
                call.result = fetched
            }
            call.entries = WrappedResult.unwrap(call.result) as List<*>
            call.store.save(call.entries)
            return Unit
        }
    }
}
