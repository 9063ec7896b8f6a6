/*
 * Exercises manifest persistence on a Robolectric application. A ManifestRepository reads and
 * writes through a ManifestStoreClient over a DeviceManifestStore. ManifestLoader copies the
 * repository's entries into another ManifestStore, and ConfigLoader reads a JSON config from a URI
 * and records it in the store. The serializer providers and the rate table are checked directly.
 * The class-level store and repository are shared by the steps of each test, so the order of
 * saves, loads and the final empty() call matters. Callback-taking calls are wrapped in suspending
 * and awaited under runBlocking.
 */
package app.manifest

import config.ConfigLoader
import coroutines.suspending
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceManifestStore(app)
    private val repository = ManifestRepository(ManifestRepository.Configuration("app", "http://localhost/", null), emptyList(), ManifestStoreClient(store))

    @Test
    fun savedEntriesComeBackAndLoadIntoAStore() = runBlocking {
        suspending { repository.save(listOf("a", "b"), it) }
        assertEquals(listOf("a", "b"), suspending { repository.fetch(null, it) })
        // A second client over a new DeviceManifestStore sees the same two entries, so the save
        // reached device storage rather than staying inside the first store object.
        assertEquals(listOf("a", "b"), suspending { ManifestStoreClient(DeviceManifestStore(app)).fetch(null, it) })
        val loaded = ArrayList<Any?>()
        val target = object : ManifestStore {
            override fun save(entries: List<*>) { loaded.addAll(entries) }
            override fun saveConfig(config: StoreConfig) {}
            override fun empty(): List<*> = emptyList<Any>()
        }
        // The target store only collects what it is given, so loaded shows exactly what
        // ManifestLoader pushed from the repository.
        suspending { ManifestLoader.load(ManifestLoader(target, repository), it) }
        assertEquals(listOf("a", "b"), loaded)
        // Emptying the shared store must also empty what the repository fetches, since both read
        // through that store.
        store.empty()
        assertEquals(emptyList<String>(), suspending { repository.fetch(null, it) })
    }

    @Test
    fun configLoadsFromAUriOrThrows() = runBlocking {
        val file = File(app.filesDir, "manifest.json").apply { writeText("""{"appID":"app","endpoint":"http://localhost/"}""") }
        val loader = ConfigLoader(store)
        val config = suspending { loader.load(file.toURI().toString(), it) }
        assertEquals(ManifestConfig("app", "http://localhost/"), config)
        assertEquals(ManifestMetadata(ManifestConfig("app", "http://localhost/")), store.config())
        assertTrue(runCatching { suspending { loader.load("file:///no such", it) } }.exceptionOrNull() is URISyntaxException)
        assertTrue(runCatching { suspending { loader.load(File(app.filesDir, "missing.json").toURI().toString(), it) } }.exceptionOrNull() is IOException)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun serializersRoundTripAndRatesHoldTheirCodes() {
        val metadata = ManifestMetadata(ManifestConfig("app", "http://localhost/"))
        val metadataSerializer = ManifestMetadataSerializerProvider().serializer() as kotlinx.serialization.KSerializer<ManifestMetadata>
        // Encoding and then decoding through the provided serializer must give back an equal
        // object, and equal objects must hash alike.
        assertEquals(metadata, Json.decodeFromString(metadataSerializer, Json.encodeToString(metadataSerializer, metadata)))
        assertEquals(metadata.hashCode(), ManifestMetadata(ManifestConfig("app", "http://localhost/")).hashCode())
        val listSerializer = ManifestListSerializerProvider().serializer() as kotlinx.serialization.KSerializer<List<String>>
        assertEquals(listOf("x"), Json.decodeFromString(listSerializer, Json.encodeToString(listSerializer, listOf("x"))))
        val rates = CurrencyRates.rates as Map<String, Double>
        // Pins the EUR and GBP values as a pair and checks that USD has no entry at all.
        assertEquals(0.9533 to 0.7948, rates["EUR"] to rates["GBP"])
        assertNull(rates["USD"])
    }
}
