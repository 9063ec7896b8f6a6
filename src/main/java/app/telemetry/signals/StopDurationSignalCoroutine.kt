/*
 * Ends a duration measurement started earlier: it finds the DurationSignalTrackerProvider among
 * the service's processors, takes the recorded start time and parameters for the signal type, and
 * sends the signal with the elapsed seconds added. The tracker's state is read and replaced under
 * a lock on the tracker, while the send happens after the lock is released. The Flutter result is
 * completed on the main thread in every branch that returns normally.
 */
package app.telemetry.signals

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import providers.DurationSignalTrackerProvider
import app.manifest.TelemetryLogger
import telemetry.TelemetryService
import java.util.Date
import java.util.LinkedHashMap

/**
 * Stops tracking a signal and sends it together with its measured duration.
 *
 * @param signalType The identifier of the tracked signal.
 * @param additionalPayload Parameters merged over the ones recorded when tracking started; the duration in seconds is added as `TelemetryDeck.Signal.durationInSeconds`.
 * @param telemetryClient Notified on the main thread once done.
 */
suspend fun stopDurationSignal(
    signalType: String,
    additionalPayload: Map<String, String>?,
    telemetryClient: MethodChannel.Result,
) {
    val parameters = additionalPayload ?: emptyMap()
    val telemetry = TelemetryService.instance
    if (telemetry != null) {
        // The tracker is looked up by type on each call, so stopping only works while that
        // provider is registered with the service.
        val tracker =
            telemetry.processors.firstOrNull { it is DurationSignalTrackerProvider } as? DurationSignalTrackerProvider
        if (tracker == null) {
            if (telemetry.logger != null) {
                TelemetryLogger.error("stopAndSendDurationSignal requires the DurationSignalTrackerProvider to be registered")
            }
        } else {
            val now = Date()
            // Locking on the tracker makes the lookup and the removal of the entry one step for
            // every caller that also locks the tracker, so two stops for the same type cannot both
            // find it.
            val signalParameters = synchronized(tracker) {
                // This exception leaves the function before the main-thread block runs, so
                // telemetryClient is never completed in this case.
                val state = tracker.state ?: throw Exception("stopTracking called before register")
                val tracked = state.signals[signalType]
                if (tracked == null) {
                    if (tracker.managerRef?.get()?.logger != null) {
                        TelemetryLogger.error(
                            "stopTracking called for untracked signal " + signalType +
                                ". Did you forget to call startTracking?"
                        )
                    }
                    null
                } else {
                    // The entry is removed before sending, so a second stop for the same type hits
                    // the untracked branch and logs an error instead of sending again.
                    tracker.state = state.copy(signals = state.signals - signalType)
                    // Milliseconds are divided by 1000.0 to give fractional seconds; a start at
                    // 10000 ms and a stop at 12345 ms give 2.345.
                    val duration = (now.time - tracked.startTime.time) / 1000.0
                    val merged = LinkedHashMap<String, String>()
                    merged.putAll(tracked.parameters)
                    // The caller's values overwrite start-time values with the same key, and the
                    // duration key written next overwrites both.
                    merged.putAll(parameters)
                    merged["TelemetryDeck.Signal.durationInSeconds"] = "%.3f".format(duration)
                    merged
                }
            }
            if (signalParameters != null) {
                telemetry.sendSignal(signalType, signalParameters)
            }
        }
    } else {
        TelemetryService.logNotInitialized("stopAndSendDurationSignal")
    }
    // Success is reported even when nothing was sent: not initialized, no tracker, or an untracked
    // signal.
    withContext(Dispatchers.Main) {
        telemetryClient.success(null)
    }
}
