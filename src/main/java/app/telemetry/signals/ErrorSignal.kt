/*
 * Records an error event: the error id, plus category and message when present, go into extras
 * that are merged with the caller's extras. The result is passed to trackError on the shared
 * ManifestRepository instance along with duration and timestamp. The method-channel client is
 * answered on the main thread afterwards, even when no instance exists.
 */
package app.telemetry.signals

import io.flutter.plugin.common.MethodChannel
import app.manifest.ManifestRepository
import app.model.ErrorCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class ErrorSignal(
    private val errorId: String,
    private val category: ErrorCategory?,
    private val message: String?,
    private val extras: Map<String, String>?,
    private val duration: Double?,
    private val timestamp: String,
    private val client: MethodChannel.Result
) {

    internal suspend fun processAsCustom() {
        val configExtras = extras.orEmpty()
        val instance = ManifestRepository.instance
        if (instance == null) {
            ManifestRepository.onMissingInstance("errorOccurred")
        } else {
            // The id key is always set. Category and message keys are added only when they are
            // non-null, so a call with only a category yields two entries.
            val processed_extras = mutableMapOf("TelemetryDeck.Error.id" to errorId)
            category?.let {
                processed_extras["TelemetryDeck.Error.category"] = it.value
            }
            message?.let {
                processed_extras["TelemetryDeck.Error.message"] = it
            }

            ManifestRepository.mergeExtras(configExtras, processed_extras).let {
                // A null duration is passed through unchanged. The caller-supplied timestamp
                // string is forwarded without being checked here.
                instance.trackError(duration, "TelemetryDeck.Error.occurred", timestamp, it)
            }
        }

        // Report back to the client on the main thread
        withContext(Dispatchers.Main) {
            // Success is reported even when tracking was skipped because no instance existed.
            client.success(null)
        }
    }
}
