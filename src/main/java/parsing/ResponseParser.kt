/*
 * Parses a request's body into a JSONObject, either at once or, through EventStoreTask, after a
 * task completes, reporting to the callback.
 */
package parsing

import com.google.android.gms.tasks.Task
import event.store.EventStoreTask
import org.json.JSONObject
import requests.ResponseRequest
import tasks.ResultCallback

object ResponseParser {
    /**
     * org.json throws JSONException when the body is not a JSON object.
     */
    fun parse(request: ResponseRequest): Any? = JSONObject(request.body)

    /** Parses [request]'s response once [task] succeeds; a failed task gives its failure. */
    fun parseOnSuccess(task: Task<Any?>, request: ResponseRequest, callback: ResultCallback) {
        task.addOnCompleteListener(EventStoreTask(16, callback, request))
    }
}
