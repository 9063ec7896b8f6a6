/*
 * Persists outgoing events in SQLite. persist writes an event row and its metadata rows in one
 * transaction. loadBatch reads a batch inside a transaction through EventStoreTask, and loadEvents
 * reads one exact context. Deletions and invalid-payload counts also go through EventStoreTask,
 * and recordDropped keeps one running count per reason and key.
 */
package persistence

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import event.store.EventStoreTask
import event.store.StoreHolder
import metrics.EventReason
import transport.EventContext

/**
 * Events waiting to be sent, with their metadata, in an SQLite database in the app's storage.
 */
class EventStore(context: Context, val config: Config = Config()) {
    /**
     * The cap for each batch; it is 200 unless given.
     */
    class Config(val loadLimit: Int = 200)

    /**
     * event_metadata rows point to their event by event_id, and dropped_events holds one row for
     * each reason and key pair.
     */
    private val helper = object : SQLiteOpenHelper(context, "events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_name TEXT NOT NULL, " +
                    "priority INTEGER NOT NULL, extras TEXT, payload BLOB NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, " +
                    "event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE dropped_events (reason INTEGER NOT NULL, key TEXT NOT NULL, " +
                    "count INTEGER NOT NULL, PRIMARY KEY (reason, key))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun getDatabase(): SQLiteDatabase = helper.writableDatabase

    /** Stores [event] with its metadata for [context]; returns its id. */
    fun persist(context: EventContext, event: Event): Long {
        val db = getDatabase()
        // One transaction, so an event is never stored without all of its metadata. Any throw
        // skips setTransactionSuccessful, and endTransaction then rolls everything back.
        db.beginTransaction()
        try {
            val id = db.insertOrThrow("events", null, ContentValues().apply {
                put("context_name", context.name)
                // The priority is stored as its ordinal, so reordering Priority's constants
                // changes how stored rows read back.
                put("priority", context.priority.ordinal)
                // Null extras is stored as SQL NULL, which loadEvents matches with IS NULL.
                put("extras", context.extras)
                put("payload", event.payload)
            })
            for ((name, value) in event.metadata) {
                db.insertOrThrow("event_metadata", null, ContentValues().apply {
                    put("event_id", id)
                    put("name", name)
                    put("value", value)
                })
            }
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /** A batch of at most config.loadLimit events, those of the context's priority first. */
    @Suppress("UNCHECKED_CAST")
    fun loadBatch(context: EventContext): List<EventRecord> {
        val db = getDatabase()
        db.beginTransaction()
        try {
            // The cast holds only if EventStoreTask index 0 returns a List for this store; any
            // other result throws ClassCastException.
            val events = EventStoreTask(0, this, context).apply(db) as List<EventRecord>
            db.setTransactionSuccessful()
            return events
        } finally {
            db.endTransaction()
        }
    }

    /** Up to [limit] events of exactly this context and priority, in the order they were stored. */
    fun loadEvents(db: SQLiteDatabase, context: EventContext, limit: Int): MutableList<EventRecord> {
        val extras = context.extras
        // SQL's = never matches NULL, hence the IS NULL branch. listOfNotNull then drops a null
        // extras, so placeholders and arguments stay in step: two arguments for null extras, three
        // otherwise.
        val cursor = db.query(
            "events", arrayOf("_id", "payload"),
            "context_name = ? AND priority = ? AND " + if (extras == null) "extras IS NULL" else "extras = ?",
            listOfNotNull(context.name, context.priority.ordinal.toString(), extras).toTypedArray(),
            null, null, "_id", limit.toString()
        )
        val events = ArrayList<EventRecord>()
        cursor.use {
            // Metadata is not read back here; each loaded event carries an empty map.
            while (it.moveToNext()) events.add(EventRecord(it.getLong(0), context, Event(it.getBlob(1), emptyMap())))
        }
        return events
    }

    fun deleteEvents(ids: Iterable<Long>) {
        EventStoreTask(0, StoreHolder(this), ids).execute()
    }

    /** Records each key's count of invalid payloads as dropped. */
    fun recordInvalidPayloads(counts: HashMap<String, Int>) {
        EventStoreTask(1, StoreHolder(this), counts).execute()
    }

    fun recordDropped(count: Long, reason: EventReason, key: String) {
        // An upsert: the first drop for a reason and key inserts its count, and later drops add to
        // it, so 3 then 2 gives 5. The reason is stored as its ordinal.
        getDatabase().execSQL(
            "INSERT INTO dropped_events (reason, key, count) VALUES (?, ?, ?) " +
                "ON CONFLICT (reason, key) DO UPDATE SET count = count + excluded.count",
            arrayOf<Any>(reason.ordinal, key, count)
        )
    }

    companion object {
        /** "(4,7,9)" for the ids 4, 7 and 9. */
        fun joinIds(ids: Iterable<*>): String = ids.joinToString(",", "(", ")")
    }
}
