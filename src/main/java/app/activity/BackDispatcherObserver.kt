/*
 * When the host activity reaches ON_CREATE, attaches the activity's platform back-invoked
 * dispatcher to the BackPressedDispatcher and registers its current callback through it; every
 * other lifecycle event is ignored.
 */
package app.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import compat.OnBackInvokedDispatcherHelper
import host.HostActivity

class BackDispatcherObserver(
    val owner: BackPressedDispatcher,
    val dispatcher: HostActivity
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            val invokedDispatcher = OnBackInvokedDispatcherHelper.getDispatcher(dispatcher)
            owner.backInvokedDispatcher = invokedDispatcher
            owner.updateBackInvokedCallback(owner.onBackInvokedCallback)
        }
    }
}
