/*
 * Checks three areas under Robolectric with the application context. The first test persists
 * events of two priorities and checks how batches are ordered, how deletions change later loads,
 * and how dropped-event counts add up in the database. The second checks that traced tasks return
 * their value and leave no trace section open even when they throw. The third registers callbacks
 * on tasks that have already finished and checks what each callback gets once the main looper has
 * been idled.
 */
package event.store

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import components.TraceableTask
import components.TracedTask
import container.Container
import core.Priority
import messaging.IntentReceiver
import messaging.PendingTaskRegistry
import metrics.EventReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace
import parsing.ResponseParser
import persistence.Event
import persistence.EventStore
import platform.ContextValue
import platform.ContextValueProvider
import requests.ResponseRequest
import tasks.TaskCompletionHandler
import transport.EventContext

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A loadLimit of 4 caps the first batch at four of the five events persisted below.
     */
    private val store = EventStore(app, EventStore.Config(loadLimit = 4))

    private fun context(priority: Priority) = EventContext.builder().setName("backend").apply { this.priority = priority }.build()

    @Test
    fun batchesTakeThePriorityFirstWithMetadataThenDeleteAndDrop() {
        val low = (1..3).map { store.persist(context(Priority.DEFAULT), Event(byteArrayOf(it.toByte()), emptyMap())) }
        val high = (1..2).map { store.persist(context(Priority.HIGHEST), Event(byteArrayOf(it.toByte()), mapOf("n" to "$it", "m" to "x"))) }
        val batch = store.loadBatch(context(Priority.HIGHEST))
        // The two HIGHEST events come first, in insertion order, and then the two oldest DEFAULT
        // ones, cut off at four.
        assertEquals(high + low.take(2), batch.map { it.id })
        assertEquals(mapOf("n" to "1", "m" to "x"), batch[0].event.metadata)
        // batch[2] is low[0], which was persisted with an empty map.
        assertEquals(emptyMap<String, String>(), batch[2].event.metadata)

        // An empty delete must remove nothing, since the next check expects only high and low[0]
        // to be gone.
        store.deleteEvents(emptyList())
        store.deleteEvents(high + low[0])
        assertEquals(low.drop(1), store.loadBatch(context(Priority.DEFAULT)).map { it.id })

        // Counts for the same key add up across calls: "a" becomes 2 + 3 = 5 and "b" stays 1, as
        // the query below expects.
        store.recordInvalidPayloads(hashMapOf("a" to 2, "b" to 1))
        store.recordInvalidPayloads(hashMapOf("a" to 3))
        // Rows are matched on the reason's enum ordinal, passed as a string.
        store.getDatabase().rawQuery("SELECT key, count FROM dropped_events WHERE reason = ? ORDER BY key", arrayOf("${EventReason.INVALID_PAYLOD.ordinal}")).use {
            assertEquals(listOf("a" to 5L, "b" to 1L), generateSequence { if (it.moveToNext()) it.getString(0) to it.getLong(1) else null }.toList())
        }
    }

    @Test
    fun tracedTasksCloseTheirSectionAndReadTheContext() {
        // Maps the Context class to app, which the provider reads packageName from.
        val container = Container(mapOf(Context::class.java to app))
        assertEquals(ContextValue("package", app.packageName), ContextValueProvider { it.packageName }.named("package").runTraced(container))
        val failing = TracedTask.traced("boom", object : TraceableTask {
            override fun runTraced(conf: Container): Any? = throw IllegalStateException("boom")
        })
        // The exception from the task body propagates, and no trace section may be left open
        // afterwards.
        assertTrue(runCatching { failing.runTraced(container) }.isFailure)
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
    }

    @Test
    fun finishedTasksReachTheirListeners() {
        val results = ArrayList<Any?>()
        val handler = TaskCompletionHandler()
        handler.listen(Tasks.forResult("r"), 3) { results.add(it.getOrNull()) }
        // Given 4 rather than 3, this listener must get no value, which is the null second in the
        // expected list.
        handler.listen(Tasks.forResult("r"), 4) { results.add(it.getOrNull()) }
        // The parsed response's toString must equal the raw JSON text.
        ResponseParser.parseOnSuccess(Tasks.forResult(null), ResponseRequest("""{"ok":1}""")) { results.add(it.getOrNull().toString()) }
        ResponseParser.parseOnSuccess(Tasks.forException(Exception("down")), ResponseRequest("{}")) { results.add(it.exceptionOrNull()!!.message) }
        IntentReceiver { results.add(it.action) }.receiveAfter(Tasks.forResult(null), Intent("sent"))
        val registry = PendingTaskRegistry()
        val chained = registry.track("k", Tasks.forResult("same"))
        // None of the callbacks run until the main looper idles, and they then run in the order
        // they were registered, as the expected list shows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("r", null, """{"ok":1}""", "down", "sent"), results)
        // track must forget key "k" once its task has finished, and the task it returns gives the
        // same result.
        assertTrue(registry.pending.isEmpty())
        assertEquals("same", chained.result)
    }
}
