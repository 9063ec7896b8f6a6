/*
 * Handles the Flutter telemetry method channel: every call runs in its own coroutine on the IO
 * dispatcher, and answers go back on the main thread. "start" builds a ManifestRepository and
 * publishes it as the shared instance. The other methods read their arguments from the call and
 * hand them, along with result, to signal classes and helper functions that answer it themselves.
 */
package app.telemetry

import android.content.Context
import app.manifest.DeviceManifestStore
import app.manifest.ManifestRepository
import app.manifest.ManifestStoreClient
import app.model.ErrorCategory
import app.telemetry.signals.AcquisitionSignal
import app.telemetry.signals.ActivationSignal
import app.telemetry.signals.ErrorSignal
import app.telemetry.signals.setDefaultUser
import app.telemetry.signals.stopDurationSignal
import app.telemetry.signals.userRatingSubmitted
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import providers.DurationSignalTrackerProvider

/**
 * The telemetry channel: each call runs in a coroutine and answers through its Result.
 */
class TelemetryCallHandler(val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * The SupervisorJob keeps a call that throws from cancelling the scope and the calls that come
     * after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Both readers look up arguments lazily inside the coroutine; a missing key gives null.
        val text = { key: String -> call.argument<String>(key) }
        val map = { key: String -> call.argument<Map<String, String>>(key) }
        scope.launch {
            // Besides start and startDurationSignal, each branch passes result on. A missing user
            // or error timestamp becomes an empty string, and duration may arrive as any number.
            when (call.method) {
                "start" -> {
                    // Replaces any earlier manager; appID and endpoint are required, and
                    // defaultUser may be null.
                    ManifestRepository.instance = ManifestRepository(
                        ManifestRepository.Configuration(text("appID")!!, text("endpoint")!!, text("defaultUser")),
                        listOf(DurationSignalTrackerProvider()),
                        ManifestStoreClient(DeviceManifestStore(context))
                    )
                    answer(result)
                }
                "startDurationSignal" -> {
                    // Finds the tracker that start set up; with no manager yet it is null.
                    val tracker = ManifestRepository.instance?.processors
                        ?.firstOrNull { it is DurationSignalTrackerProvider } as? DurationSignalTrackerProvider
                    // Without a tracker the call is only logged, and Flutter still receives a
                    // success.
                    if (tracker == null) ManifestRepository.logNotInitialized("startDurationSignal")
                    else tracker.startTracking(text("signalType")!!, map("parameters").orEmpty())
                    answer(result)
                }
                "acquiredUser" -> AcquisitionSignal(text("channel")!!, map("parameters"), text("user").orEmpty(), result).processAsCustom()
                "coreFeatureUsed" -> ActivationSignal(text("featureName")!!, map("parameters"), text("user").orEmpty(), result).processAsCustom()
                "errorOccurred" -> ErrorSignal(
                    text("id")!!, text("category")?.let { ErrorCategory(it) }, text("message"), map("parameters"),
                    call.argument<Number>("duration")?.toDouble(), text("timestamp") ?: "", result
                ).processAsCustom()
                "newDefaultUser" -> setDefaultUser(text("user")!!, result)
                "stopAndSendDurationSignal" -> stopDurationSignal(text("signalType")!!, map("parameters"), result)
                "userRatingSubmitted" -> userRatingSubmitted(
                    call.argument<Int>("rating")!!, text("comment"), map("parameters"), text("feature"), result
                )
                else -> withContext(Dispatchers.Main) { result.notImplemented() }
            }
        }
    }

    /**
     * Flutter requires Result methods to be called on the platform's main thread, hence the switch
     * to Dispatchers.Main.
     */
    private suspend fun answer(result: MethodChannel.Result) = withContext(Dispatchers.Main) { result.success(null) }
}
