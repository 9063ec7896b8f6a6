/*
 * Sends telemetry signals as JSON over HTTP, and reads and writes manifest entries through
 * storeClient. track builds each signal, fills the user from the call or the configured default,
 * posts it with a blocking OkHttp call and logs any failure instead of throwing, so it must run
 * off the main thread. fetch and save are state machines: the first entry sets label 1 and parks
 * on the store client's executor, and the re-entry finishes the work. The companion holds the
 * started instance.
 */
package app.manifest

import app.registry.ModuleFactory
import coroutines.SuspensionState
import coroutines.WrappedResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import providers.DurationSignalTrackerProvider

/**
 * The telemetry manager: posts each signal as JSON to the configured endpoint, and keeps its
 * entries on the device through [storeClient].
 * telemetry.TelemetryService is the same class under another name.
 */
class ManifestRepository(
    val configuration: Configuration,
    val processors: List<Any>,
    val storeClient: ManifestStoreClient,
    val logger: TelemetryLogger? = TelemetryLogger,
) {
    /**
     * defaultUser can change after construction, and track reads it for every signal.
     */
    class Configuration(val appID: String, val endpoint: String, var defaultUser: String?)

    private val client = ModuleFactory(1)() as OkHttpClient

    init {
        // Every DurationSignalTrackerProvider among processors is given this repository as soon as
        // it is built.
        processors.filterIsInstance<DurationSignalTrackerProvider>().forEach { it.register(this) }
    }

    /** Sends a signal: its type, the call's user or else the default user, its parameters and the time. */
    fun track(type: String, user: String?, parameters: Map<String, String>, time: String = now()) {
        val signal = JSONObject()
            .put("appID", configuration.appID)
            .put("type", type)
            .put("clientUser", user?.ifEmpty { null } ?: configuration.defaultUser)
            .put("payload", JSONObject(parameters))
            .put("time", time)
        val request = Request.Builder().url(configuration.endpoint)
            .post(signal.toString().toRequestBody("application/json".toMediaType())).build()
        try {
            // The response is closed unread. An HTTP error status doesn't throw, so only failed
            // requests, such as network errors, reach the log.
            client.newCall(request).execute().close()
        } catch (error: Exception) {
            logger?.let { TelemetryLogger.error("Sending $type failed: $error") }
        }
    }

    /** The entries the store holds. */
    fun fetch(arg: Any?, state: SuspensionState): Any? {
        val call = if (state is ManifestCallContinuation && state.label and Int.MIN_VALUE != 0) {
            state.apply { label -= Int.MIN_VALUE }
        } else {
            ManifestCallContinuation(this, state)
        }
        if (call.label == 0) {
            call.label = 1
            // On a first call storeClient.fetch always parks on its executor, so the entries
            // arrive on re-entry.
            val fetched = storeClient.fetch(null, call)
            if (fetched === COROUTINE_SUSPENDED) return fetched
            call.result = fetched
        }
        // Whatever arrived, wrapped or plain, is handed back plain.
        return WrappedResult.unwrap(call.result)
    }

    /** Writes [entries] to the store on an IO thread. */
    fun save(entries: List<*>?, state: SuspensionState): Any? {
        val call = if (state is ManifestSaveContinuation && state.label and Int.MIN_VALUE != 0) {
            state.apply { label -= Int.MIN_VALUE }
        } else {
            ManifestSaveContinuation(this, state)
        }
        if (call.label == 0) {
            // The entries are kept on the state so that the write after the thread hop still has
            // them.
            call.entries = entries
            call.label = 1
            // Resuming from the executor moves the write off the calling thread; the state
            // re-enters with label 1.
            storeClient.executor.execute { call.resumeWith(Result.success(null)) }
            return COROUTINE_SUSPENDED
        }
        storeClient.store.save(call.entries)
        return Unit
    }

    fun trackError(duration: Double?, type: String, timestamp: String, parameters: Map<String, String>) {
        // A null duration sends the parameters unchanged. Otherwise the duration, rounded to three
        // decimals, is added under the duration key and replaces any value already there.
        val withDuration = if (duration == null) parameters
        else parameters + ("TelemetryDeck.Signal.durationInSeconds" to "%.3f".format(duration))
        // No user is passed, so the default user is sent.
        track(type, null, withDuration, timestamp)
    }

    fun sendSignal(type: String, parameters: Map<String, String>) = track(type, null, parameters)

    fun sendFeatureSignal(type: String, feature: String?, parameters: Map<String, String>) =
        track(type, null, if (feature == null) parameters else parameters + ("feature" to feature))

    companion object {
        /** The started manager; null until "start". */
        @Volatile
        var instance: ManifestRepository? = null

        fun logNotInitialized(name: String) =
            TelemetryLogger.error("$name: the telemetry manager is not initialized")

        fun onMissingInstance(name: String) = logNotInitialized(name)

        /** The two maps in one; the second wins on a shared key. */
        fun mergeParameters(a: Map<String, String>, b: Map<String, String>): Map<String, String> = a + b

        fun mergeExtras(a: Map<String, String>, b: Map<String, String>) = mergeParameters(a, b)

        // A fresh SimpleDateFormat is made on each call because that class can't be shared across
        // threads. Locale.US keeps the digits ASCII, and the UTC zone matches the literal Z.
        private fun now(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    }
}
