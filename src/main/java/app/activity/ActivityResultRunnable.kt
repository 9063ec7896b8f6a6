/*
 * Runs one deferred result action chosen by kind. Kind 0 hands a held result to the callback
 * registered for the request code's key in a ResultRegistry, or stores the result when no callback
 * is registered. Kind 1 turns an IntentSender.SendIntentException into a cancelled result that
 * carries the exception. Any other kind forwards the payload to a ResultSource delegate. target
 * and payload must have the types the chosen kind casts them to.
 */
package app.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import delivery.ResultSource
import payloads.ResultHolder

class ActivityResultRunnable(
    val target: Any,
    val requestCode: Int,
    val kind: Int,
    val payload: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val registry = target as ResultRegistry
                val result = (payload as ResultHolder).value
                val key = registry.requestCodeToKey[requestCode]
                if (key != null) {
                    val callback = registry.keyToCallback[key]?.callback
                    if (callback == null) {
                        registry.pendingResults.remove(key)
                        registry.storedResults[key] = result
                    } else if (registry.launchedKeys.remove(key)) {
                        callback.onResult(result)
                    }
                }
            }
            1 -> {
                val registry = target as ResultRegistry
                val exception = payload as IntentSender.SendIntentException
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                registry.dispatchResult(requestCode, Activity.RESULT_CANCELED, intent)
            }
            else -> {
                val source = target as ResultSource
                source.delegate.deliver(requestCode, payload)
            }
        }
    }
}
