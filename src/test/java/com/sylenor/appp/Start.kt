/*
 * Two walkthroughs that print results instead of asserting them. start launches the activity and
 * calls three channels, ending with a location sync of one reminder. example drives the player,
 * random source, event store, formatters, plugin registry and manifest repository directly, each
 * through objects it builds itself.
 */
package com.sylenor.appp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.media.UrlSource
import app.manifest.DeviceManifestStore
import app.manifest.ManifestRepository
import app.manifest.ManifestStoreClient
import app.random.ThreadLocalRandomSource
import app.registry.ModuleFactory
import app.registry.PluginRegistry
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import coroutines.suspending
import persistence.Event
import persistence.EventStore
import player.LowLatencyPlayer
import transport.EventContext

/** The README's start: launches MainActivity on the stand-in engine and plays the Dart side once. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = launch().get()
        // Prints the channel names the launched activity registered.
        println("Channels: " + activity.flutterEngine!!.dartExecutor.handlers.keys)
        println("updates/updatesDir -> " + activity.call("updates", "updatesDir").value)
        println("location/hasBackgroundPermission -> " + activity.call("location", "hasBackgroundPermission").value)
        // A single reminder without a weekdays field.
        val reminders = """[{"id":"r1","title":"Milk","body":"Buy milk","signature":"1","latitude":52.52,"longitude":13.40,"radius":150}]"""
        println("location/sync -> " + activity.call("location", "sync", mapOf("reminders" to reminders)).value)
    }

    /** The README's example for the parts the app itself does not start. */
    @Test
    fun example() {
        val sound = java.io.File(RuntimeEnvironment.getApplication().filesDir, "beep.wav").apply { writeBytes(ByteArray(64)) }
        val player = LowLatencyPlayer()
        // Attaching loads the file into the low-latency player, which then reports a sound id.
        UrlSource(sound.path, true).attach(player)
        println("Low-latency player loaded sound " + player.soundId)
        val random = ThreadLocalRandomSource()
        println("Random number on this thread: " + random.nextInt(100))
        // The other thread gets its own generator from the same source.
        thread { println("Random number on another thread: " + random.nextInt(100)) }.join()
        val store = EventStore(RuntimeEnvironment.getApplication())
        // Events are stored per named context. loadBatch for the same context returns what was
        // persisted, shown as id and metadata pairs.
        val backend = EventContext.builder().setName("backend").build()
        store.persist(backend, Event("hello".toByteArray(), mapOf("source" to "example")))
        println("Event store batch: " + store.loadBatch(backend).map { it.id to it.event.metadata })
        // Kind 15 prints +05:30 as +0530.
        val offsets = ModuleFactory(15)() as java.time.format.DateTimeFormatter
        println("Offset +05:30 prints as " + offsets.format(java.time.ZoneOffset.ofHoursMinutes(5, 30)))
        println("Date layout (kind 18): " + (ModuleFactory(18)() as datetime.Layout).format)
        val registry = PluginRegistry()
        val plugin = object : plugins.Plugin<Any, Any> { override val key = "logging" }
        registry.install(plugin) { println("Plugin config block 1") }
        // Two installs under the same key, so running the stored config prints both lines in
        // install order.
        registry.install(plugin) { println("Plugin config block 2") }
        ((registry.configs as Map<*, *>)["logging"] as (Any?) -> Unit)(null)
        // The repository reads and writes through a client over the application's device store.
        val manifest = ManifestRepository(ManifestRepository.Configuration("example", "http://localhost/", null), emptyList(),
            ManifestStoreClient(DeviceManifestStore(RuntimeEnvironment.getApplication())))
        runBlocking {
            suspending { manifest.save(listOf("first", "second"), it) }
            println("Manifest entries fetched: " + suspending { manifest.fetch(null, it) })
        }
        // Closes the event store's database at the end of the run.
        store.getDatabase().close()
    }
}
