/*
 * Sends back presses to the fallback runnable. From API 33 a platform callback that forwards to
 * onBackPressed is built, and updateBackInvokedCallback registers it once the activity has set
 * backInvokedDispatcher. Below API 33 the callback is null, and only direct onBackPressed calls
 * reach the fallback.
 */
package app.activity

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

/**
 * Takes back presses; with nothing else to handle one, runs [fallback].
 */
class BackPressedDispatcher(val fallback: Runnable) {
    /** The platform's back dispatcher, set at ON_CREATE from API 33. */
    var backInvokedDispatcher: OnBackInvokedDispatcher? = null
    private var registered = false

    val onBackInvokedCallback: Any? =
        if (Build.VERSION.SDK_INT >= 33) OnBackInvokedCallback { onBackPressed() } else null

    fun onBackPressed() {
        fallback.run()
    }

    /** Registers [callback] with the platform's back dispatcher, once. */
    @RequiresApi(33)
    fun updateBackInvokedCallback(callback: Any?) {
        // Calls made before the dispatcher is set do nothing. An argument that isn't an
        // OnBackInvokedCallback is ignored, and after one registration later calls are ignored
        // too.
        val dispatcher = backInvokedDispatcher ?: return
        if (!registered && callback is OnBackInvokedCallback) {
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
            registered = true
        }
    }
}
