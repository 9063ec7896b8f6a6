/*
 * Keeps an immutable State snapshot that each call replaces while holding the object's lock.
 * register starts an empty signal map, and startTracking adds a signal type's start time and
 * parameters.
 */
package providers

import app.manifest.ManifestRepository
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Times duration signals between startTracking and stopAndSendDurationSignal.
 */
class DurationSignalTrackerProvider {
    data class TrackedSignal(val startTime: Date, val parameters: Map<String, String>)
    data class State(val signals: Map<String, TrackedSignal>)

    /** Null until the manager registers this processor. */
    var state: State? = null
    /**
     * Weak, so this object does not keep the manager alive.
     */
    var managerRef: WeakReference<ManifestRepository>? = null

    fun register(manager: ManifestRepository) = synchronized(this) {
        managerRef = WeakReference(manager)
        state = State(emptyMap())
    }

    fun startTracking(signalType: String, parameters: Map<String, String>) = synchronized(this) {
        val current = state ?: throw Exception("startTracking called before register")
        // A second start for the same type replaces the first entry and its start time.
        state = current.copy(signals = current.signals + (signalType to TrackedSignal(Date(), parameters)))
    }
}
