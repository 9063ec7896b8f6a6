package app.telemetry.signals

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import telemetry.TelemetryService

/**
 * Sets the default user identifier used for future signals.
 *
 * @param newUserIdentifier The new default user identifier
 * @param telemetryClient Notified on the main thread once done.
 */
suspend fun setDefaultUser(newUserIdentifier: String, telemetryClient: MethodChannel.Result) {
    val telemetry = TelemetryService.instance
    if (telemetry == null) {
        TelemetryService.logNotInitialized("newDefaultUser")
    } else {
        // Applies to signals sent after this point.
        telemetry.configuration.defaultUser = newUserIdentifier
    }
    // Success is reported even when the service is not initialized and nothing was stored.
    withContext(Dispatchers.Main) {
        telemetryClient.success(null)
    }
}
