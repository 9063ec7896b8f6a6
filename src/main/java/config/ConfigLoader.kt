/*
 * Loads the manifest configuration as a two-step state machine. The first entry parses the URI and
 * parks, to be resumed on executor. The re-entry reads the file there, decodes it as
 * ManifestConfig JSON, saves it to the store wrapped in ManifestMetadata and returns it.
 */
package config

import app.manifest.ManifestConfig
import app.manifest.ManifestMetadata
import app.manifest.ConfigLoadContinuation
import app.manifest.ManifestStore
import app.manifest.StoreConfig
import coroutines.SuspensionState
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.Executor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.serialization.json.Json

/** Reads the manifest configuration, a JSON file, from a URI, and keeps it in [store]. */
class ConfigLoader(val store: ManifestStore, val executor: Executor = Dispatchers.IO.asExecutor()) {

    /** [arg] is the URI; the file is read on an IO thread. */
    @Throws(IOException::class, URISyntaxException::class)
    fun load(arg: Any?, state: SuspensionState): Any? {
        val call = if (state is ConfigLoadContinuation && state.label and Int.MIN_VALUE != 0) {
            state.apply { label -= Int.MIN_VALUE }
        } else {
            ConfigLoadContinuation(this, state)
        }
        if (call.label == 0) {
            // A string that isn't a valid URI throws URISyntaxException here, before anything is
            // scheduled.
            val uri = URI(arg as String)
            call.label = 1
            // Resumed on an IO thread with the URI, where the file is read.
            executor.execute { call.resumeWith(Result.success(uri)) }
            return COROUTINE_SUSPENDED
        }
        val text = try {
            // File(URI) takes only an absolute file: URI, so a content or http URI throws
            // IllegalArgumentException, which is rethrown as IOException.
            File(call.result as URI).readText()
        } catch (error: IllegalArgumentException) {
            throw IOException("Not a readable file: ${call.result}", error)
        }
        // Malformed JSON, an unknown key, or a missing appID or endpoint throws a
        // SerializationException from here.
        val config = Json.decodeFromString(ManifestConfig.serializer(), text)
        store.saveConfig(StoreConfig(ManifestMetadata(config)))
        return config
    }
}
