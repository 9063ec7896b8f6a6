/*
 * Turns Play services Task outcomes into Kotlin Result values for a callback, with EventStoreTask
 * registered as the completion listener.
 */
package tasks

import com.google.android.gms.tasks.Task
import event.store.EventStoreTask
import java.util.concurrent.CancellationException

fun interface ResultCallback {
    fun invoke(result: Result<Any?>)
}

object TaskErrors {
    fun failureOf(task: Task<*>): Result<Any?> =
        Result.failure(task.exception ?: CancellationException("Task was cancelled"))
}

/** Hands a finished Task on to a callback. */
class TaskCompletionHandler {

    /** Listens to [task]; [kind] picks which of the two handlers below gets it. */
    fun listen(task: Task<Any?>, kind: Int, callback: ResultCallback) {
        task.addOnCompleteListener(EventStoreTask(kind, this, callback))
    }

    /** The task's result, or its failure. */
    fun handleResult(task: Task<Any?>, callback: ResultCallback) =
        callback.invoke(if (task.isSuccessful) Result.success(task.result) else TaskErrors.failureOf(task))

    /** Null once the task succeeded, or its failure. */
    fun handleCompletion(task: Task<Any?>, callback: ResultCallback) =
        callback.invoke(if (task.isSuccessful) Result.success(null) else TaskErrors.failureOf(task))
}
