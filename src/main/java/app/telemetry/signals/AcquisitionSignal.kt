/*
 * Records a user-acquisition event for a method-channel caller by adding the acquisition channel
 * to the caller's extras and tracking it under senderId on the shared ManifestRepository instance.
 * The client is answered afterwards in every case.
 */
package app.telemetry.signals

import io.flutter.plugin.common.MethodChannel
import app.manifest.ManifestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class AcquisitionSignal(
    private val channel: String,
    private val extras: Map<String, String>?,
    private val senderId: String,
    private val client: MethodChannel.Result,
) {
    internal suspend fun processAsCustom() {
        // Null extras become an empty map, so the merge below never receives null.
        val configExtras = extras.orEmpty()
        val instance = ManifestRepository.instance
        if (instance == null) {
            // Nothing is tracked here, but execution still falls through to report success to the
            // client.
            ManifestRepository.onMissingInstance("acquiredUser")
        } else {
            val acq_extras = mapOf("TelemetryDeck.Acquisition.channel" to channel)
            ManifestRepository.mergeExtras(configExtras, acq_extras).let {
                instance.track("TelemetryDeck.Acquisition.userAcquired", senderId, it)
            }
        }

        // Report back to the client on the main thread
        withContext(Dispatchers.Main) {
            client.success(null)
        }
    }
}
