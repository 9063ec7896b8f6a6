/*
 * One class serves as the callback for several interfaces: a SQL function, an executable, a traced
 * task, a task completion listener and a task continuation. The integer kind chooses the behaviour
 * inside the entry points that branch on it, and owner and payload are cast to whatever that
 * branch needs, so a wrong pairing fails with a ClassCastException. The SQL function loads events
 * for a context, tops the list up from the other priorities up to the configured limit, and
 * attaches metadata rows read in one query. The other entry points delete events or record dropped
 * counts, wrap work in a trace section, forward task results, or remove a pending key.
 */
package event.store

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Trace
import collection.SimpleMap
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import components.TraceableTask
import components.TracedTask
import container.Container
import core.Priority
import database.SqlFunction
import messaging.IntentReceiver
import messaging.PendingTaskRegistry
import metrics.EventReason
import parsing.ResponseParser
import persistence.EventMetadata
import persistence.EventRecord
import persistence.EventStore
import persistence.Executable
import platform.ContextValue
import platform.ContextValueProvider
import requests.ResponseRequest
import tasks.ResultCallback
import tasks.TaskCompletionHandler
import tasks.TaskErrors
import transport.EventContext
import java.util.HashMap
import java.util.HashSet

/**
 * Callback shared by several call sites; [kind] selects what the entry points do.
 */
class EventStoreTask(
    val kind: Int,
    val owner: Any,
    val payload: Any,
) : SqlFunction, Executable, OnCompleteListener<Any?>, Continuation<Any?, Task<Any?>>, TraceableTask {
    /**
     * Loads up to config.loadLimit events: first those for the context's own priority, then others
     * in Priority.values() order while room remains; with a limit of 100 and 70 first loaded, the
     * next priority may add 30, after which the limit is 0 and the loop stops.
     */
    override fun apply(
        db: Any?,
    ): Any {
        val eventStore = owner as EventStore
        val context = payload as EventContext
        val db =
            db as SQLiteDatabase
        val config = eventStore.config
        val events =
            eventStore.loadEvents(
                db,
                context,
                config.loadLimit,
            )
        val priorities = Priority.values()
        for (priority in priorities) {
            // The context's own priority was loaded by the first call, so it is skipped here.
            if (
                priority === context.priority
            ) {
                continue
            }
            // Recomputed on each pass because events grows after every extra load.
            val limit =
                config.loadLimit - events.size
            if (limit <= 0) {
                break
            }
            // The override keeps the name and extras of the original context and changes only the
            // priority.
            val builder =
                EventContext.builder()
            builder.setName(
                context.name
            )
            if (priority == null) {
                throw NullPointerException("Null priority")
            }
            builder.priority =
                priority
            builder.extras =
                context.extras
            val override =
                builder.build()
            events.addAll(
                eventStore.loadEvents(
                    db,
                    override,
                    limit,
                )
            )
        }
        val metadatas = HashMap<Long, MutableSet<EventMetadata>>()
        // Ids are written straight into the WHERE clause, for example events 4 and 9 give
        // "event_id IN (4,9)", which is why no selection arguments are passed.
        val stringBuilder = StringBuilder("event_id IN (")
        for (i in events.indices) {
            stringBuilder.append((events[i] as EventRecord).id)
            if (i < events.size - 1) {
                stringBuilder.append(',')
            }
        }
        stringBuilder.append(')')
        val query: String = stringBuilder.toString()
        val cursor: Cursor =
            db.query(
                "event_metadata",
                arrayOf(
                    "event_id",
                    "name",
                    "value"
                ),
                query,
                null as Array<String?>?,
                null as String?,
                null as String?,
                null as String?,
            )
        // The cursor is closed in finally so it is released even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId: Long =
                    cursor.getLong(
                        0
                    )
                // The set for an event is created on the first metadata row seen for that id.
                val eventMetadata: MutableSet<EventMetadata> =
                    metadatas.getOrPut(
                        eventId,
                        { HashSet<EventMetadata>() },
                    )
                eventMetadata.add(
                    EventMetadata(
                        cursor.getString(
                            1
                        ),
                        cursor.getString(
                            2
                        ),
                    )
                )
            }
        } finally {
            cursor.close()
        }
        // The list iterator replaces each record in place, so the load order is kept.
        val listIterator =
            events.listIterator()
        while (listIterator.hasNext()) {
            val eventRecord =
                listIterator.next() as EventRecord
            val id =
                eventRecord.id
            // Events with no metadata rows stay as loaded.
            if (!metadatas.containsKey(id)) {
                continue
            }
            val builder =
                eventRecord.event.toBuilder()
            for (
            md in metadatas.getValue(
                id,
            )
            ) {
                builder.addMetadata(
                    md.name,
                    md.value,
                )
            }
            listIterator.set(
                EventRecord(
                    id,
                    eventRecord.context,
                    builder.build(),
                )
            )
        }
        return events
    }

    /**
     * Kind 0 deletes events by id; every other kind records dropped counts.
     */
    override fun execute(): Any? {
        when (this.kind) {
            0 -> {
                val storeHolder = owner as StoreHolder
                val ids = payload as Iterable<*>
                val eventStore = storeHolder.store as EventStore
                val iterator =
                    ids.iterator()
                // The delete runs only when there is at least one id, so an empty list issues no
                // statement.
                if (iterator.hasNext()) {
                    val rawQuery =
                        "DELETE FROM events WHERE _id in " +
                                EventStore.joinIds(ids)
                    eventStore.getDatabase().compileStatement(rawQuery).execute()
                }
                return null
            }
            else -> {
                // Each entry maps a String key to an Int count; an entry "a" to 3 becomes
                // recordDropped(3, INVALID_PAYLOD, "a").
                val storeHolder = owner as StoreHolder
                val retryCounts = payload as HashMap<*, *>
                val iterator =
                    retryCounts.entries.iterator()
                while (iterator.hasNext()) {
                    val entry =
                        iterator.next() as MutableMap.MutableEntry<*, *>
                    val eventStore = storeHolder.store
                    val long =
                        (entry.value as Int)
                            .toLong()
                    val key = entry.key as String
                    (eventStore as EventStore)
                        .recordDropped(
                            long,
                            EventReason.INVALID_PAYLOD,
                            key,
                        )
                }
                return null
            }
        }
    }

    override fun runTraced(conf: Container): Any? {
        when (this.kind) {
            // Kind 19 resolves an Android Context from the container and wraps the provider's
            // extracted value with the name held in owner.
            19 -> {
                val name = this.owner as String
                val provider = payload as ContextValueProvider

                val context =
                    conf.get(Context::class.java)
                        as Context
                return ContextValue(
                    name,
                    provider.extract(context),
                )
            }
            else -> {
                // Every other kind runs the delegate's factory inside a trace section named by
                // owner.
                val name = this.owner as String
                val delegate = payload as TracedTask

                try {
                    Trace.beginSection(name)
                    return delegate.factory.runTraced(conf)
                } finally {
                    // Ending the section in finally keeps begin and end paired even when the
                    // delegate throws.
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Kinds 3, 7, 8, 9, 11, 12 and 13 go to handleResult; kinds 4, 5, 6, 10, 14 and 15 go to
     * handleCompletion; kind 16 parses a response; any other kind treats owner as an
     * IntentReceiver and payload as an Intent.
     */
    override fun onComplete(task: Task<Any?>) {
        when (this.kind) {
            3,
            7,
            8,
            9,
            11,
            12,
            13 -> {
                val handler = owner as TaskCompletionHandler
                val callback = payload as ResultCallback
                handler.handleResult(
                    task,
                    callback,
                )
            }
            4,
            6,
            10,
            14,
            15 -> {
                val handler = owner as TaskCompletionHandler
                val callback = payload as ResultCallback
                handler.handleCompletion(
                    task,
                    callback,
                )
            }
            5 -> {
                val handler = owner as TaskCompletionHandler
                val callback = payload as ResultCallback
                handler.handleCompletion(
                    task,
                    callback,
                )
            }
            16 -> {
                val resultCallback =
                    owner as ResultCallback
                val payload = payload as ResponseRequest

                if (task.isSuccessful) {
                    // If the parser returns null, the non-null assertion throws and the callback
                    // is not invoked.
                    val parsed = ResponseParser.parse(payload)!!
                    resultCallback.invoke(
                        Result.success(parsed)
                    )
                    return
                }
                // A failed task is turned into a failure result built from the task itself.
                resultCallback.invoke(
                    TaskErrors.failureOf(
                        task
                    )
                )
            }
            else -> {
                (owner as IntentReceiver).onIntent(
                    payload as Intent
                )
            }
        }
    }

    /**
     * Runs as a continuation: the key is removed from the registry's pending map under a lock on
     * the registry, and the same task is returned so the chain's result is unchanged.
     */
    override fun then(task: Task<Any?>): Task<Any?> {
        val registry = owner as PendingTaskRegistry

        val key = payload as String

        synchronized(registry) {
            (registry.pending
                    as SimpleMap)
                .remove(key)
            return task
        }
    }
}
