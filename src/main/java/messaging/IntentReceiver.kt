/*
 * Defers work until Play services Tasks finish. A receiver gets its intent after a task completes,
 * and the registry records each task under its key before chaining on it. Both pass their work to
 * EventStoreTask by index.
 */
package messaging

import android.content.Intent
import collection.SimpleMap
import com.google.android.gms.tasks.Task
import event.store.EventStoreTask

fun interface IntentReceiver {
    fun onIntent(intent: Intent)

    /** Hands [intent] to this receiver once [task] finishes. */
    fun receiveAfter(task: Task<Any?>, intent: Intent) {
        task.addOnCompleteListener(EventStoreTask(17, this, intent))
    }
}

/** Tasks under way, by key; an entry leaves when its task finishes. */
class PendingTaskRegistry {
    val pending = SimpleMap()

    fun track(key: String, task: Task<Any?>): Task<Any?> {
        synchronized(this) { pending[key] = task }
        return task.continueWithTask(EventStoreTask(0, this, key))
    }
}
