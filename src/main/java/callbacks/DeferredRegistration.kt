/*
 * A Runnable that adds a new BackDispatcherObserver for dispatcher and activity to the activity's
 * lifecycleRegistry each time it runs.
 */
package callbacks

import app.activity.BackDispatcherObserver
import app.activity.BackPressedDispatcher
import host.HostActivity

/**
 * Adds the back dispatcher's lifecycle observer, posted to the main thread.
 */
class DeferredRegistration(
    val kind: Int,
    val activity: HostActivity,
    val dispatcher: BackPressedDispatcher
) : Runnable {

    override fun run() {
        activity.lifecycleRegistry.addObserver(BackDispatcherObserver(dispatcher, activity))
    }
}
