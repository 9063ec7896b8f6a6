/*
 * Runs a deferred host-activity task chosen by kind: kind 0 invalidates the options menu, and any
 * other kind flushes the fragment host.
 */
package app.activity

import host.HostActivity

class DispatchRunnable(
    val owner: HostActivity,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> owner.invalidateOptionsMenu()
            else -> try {
                FragmentHostHelper.flush(owner)
            } catch (exception: IllegalStateException) {
                // Ignored once the state has already been saved.
                val message = exception.message
                // Only these two exact messages are swallowed; any other exception of the same
                // type is rethrown unchanged.
                if (message != "Can not perform this action after onSaveInstanceState") {
                    throw exception
                }
            } catch (exception: NullPointerException) {
                // Ignored once the fragment host is already gone.
                val message = exception.message
                if (message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") {
                    throw exception
                }
            }
        }
    }
}
