/*
 * Maps string keys to request codes so that results from startActivityForResult or
 * startIntentSenderForResult can be routed back by key. launch assigns or reuses the code and
 * starts the request, and dispatchResult turns an incoming request code back into its key. A
 * result reaches a callback only while its key is still waiting in launchedKeys; otherwise it
 * waits in pendingResults until register drains it.
 */
package app.activity

import android.app.Instrumentation
import android.content.Intent
import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import host.HostActivity
import payloads.ResultHolder

/**
 * Activity results by key: a launch takes a request code for its key, and the result that comes
 * back for that code reaches the key's callback once, or is kept under the key until one is
 * registered.
 */
class ResultRegistry(val activity: HostActivity) {

    /**
     * Receives the result untyped; through dispatchResult it is an Instrumentation.ActivityResult.
     */
    fun interface Callback {
        fun onResult(result: Any?)
    }

    class Entry(val callback: Callback)

    /**
     * One code per key: launch looks the key up here before making a new code, so a relaunch
     * reuses the code.
     */
    val requestCodeToKey = HashMap<Int, String>()
    val keyToCallback = HashMap<String, Entry>()
    /** Results that came back as (resultCode, intent) with no callback to take them. */
    val pendingResults = HashMap<String, Any?>()
    /** Results known at launch that found no callback. */
    val storedResults = HashMap<String, Any?>()
    /**
     * Keys whose launch still waits for a result. A key may appear more than once, and each result
     * removes one occurrence.
     */
    val launchedKeys = ArrayList<String>()
    /**
     * Runnables posted here run on the main thread after launch has returned.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Sets the callback of [key]; a result kept for the key reaches it now.
     */
    fun register(key: String, callback: Callback) {
        /**
         * Replaces any earlier callback for the key.
         */
        keyToCallback[key] = Entry(callback)
        /**
         * A stored result is handed over before a pending one, and each is removed, so it is
         * delivered only once.
         */
        if (storedResults.containsKey(key)) callback.onResult(storedResults.remove(key))
        if (pendingResults.containsKey(key)) callback.onResult(pendingResults.remove(key))
    }

    /**
     * Launches [input], an Intent or an IntentSender, for a result under [key]. A result already
     * known at launch is posted instead, and an IntentSender that fails to send is posted as a
     * cancel.
     */
    fun launch(key: String, input: Any, knownResult: ResultHolder? = null) {
        // Reuses the key's code if it has one; otherwise the code is 0x10000 plus the number of
        // keys already mapped, so the first key gets 0x10000 and the third distinct key gets
        // 0x10002.
        val requestCode = requestCodeToKey.entries.firstOrNull { it.value == key }?.key
            ?: (0x10000 + requestCodeToKey.size)
        requestCodeToKey[requestCode] = key
        launchedKeys.add(key)
        if (knownResult != null) {
            // A known result starts nothing and is posted to the main thread instead.
            handler.post(ActivityResultRunnable(this, requestCode, 0, knownResult))
        } else if (input is IntentSender) {
            try {
                activity.startIntentSenderForResult(input, requestCode, null, 0, 0, 0)
            } catch (exception: IntentSender.SendIntentException) {
                // The exception travels in the posted runnable, so launch itself returns normally.
                handler.post(ActivityResultRunnable(this, requestCode, 1, exception))
            }
        } else {
            // Input that isn't an IntentSender must be an Intent, or the cast throws
            // ClassCastException.
            activity.startActivityForResult(input as Intent, requestCode)
        }
    }

    /**
     * Takes a result for [requestCode]; false when no key launched with that code.
     */
    fun dispatchResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Returning false leaves codes this registry never issued to other handlers.
        val key = requestCodeToKey[requestCode] ?: return false
        val result = Instrumentation.ActivityResult(resultCode, intent)
        val callback = keyToCallback[key]?.callback
        // When there is no callback, the short-circuit skips this remove and the else branch does
        // it, so either way one occurrence of the key leaves launchedKeys.
        if (callback != null && launchedKeys.remove(key)) {
            callback.onResult(result)
        } else {
            launchedKeys.remove(key)
            // Kept until register is called for the key; a later result for the same key
            // overwrites it.
            pendingResults[key] = result
        }
        return true
    }
}
