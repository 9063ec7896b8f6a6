/*
 * Lazily builds one activity-scoped object chosen by kind: kind 0 gives a
 * SavedStateViewModelFactory seeded with the intent extras, kind 1 reports fully drawn, kind 2
 * gives a DrawnReporter, and any other kind gives a BackPressedDispatcher.
 */
package app.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import callbacks.DeferredRegistration
import host.HostActivity

class ActivityViewModelInit(
    val activity: HostActivity,
    val kind: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (kind) {
            0 -> return SavedStateViewModelFactory(
                activity.application,
                activity,
                activity.intent?.extras
            )
            1 -> {
                activity.reportFullyDrawn()
                return Unit
            }
            // The reporter gets a nested kind-1 instance, so it reports fully drawn through this
            // same class.
            2 -> return DrawnReporter(
                activity.fullyDrawnLock,
                ActivityViewModelInit(activity, 1)
            )
            else -> {
                val backPressedDispatcher = BackPressedDispatcher(
                    DispatchRunnable(activity, 1)
                )
                // On API 33 and up, the dispatcher is linked to the platform back-invoked
                // dispatcher at ON_CREATE. The lifecycle observer is added on the main thread, so
                // a call from another thread posts the registration there instead.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(
                            DeferredRegistration(
                                12,
                                activity,
                                backPressedDispatcher
                            )
                        )
                    } else {
                        activity.lifecycleRegistry.addObserver(
                            BackDispatcherObserver(
                                backPressedDispatcher,
                                activity
                            )
                        )
                    }
                }
                return backPressedDispatcher
            }
        }
    }
}
