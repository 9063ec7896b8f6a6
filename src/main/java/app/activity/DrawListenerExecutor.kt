package app.activity

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import host.HostActivity
import java.util.concurrent.Executor
import tasks.ExecutorRunnable

class DrawListenerExecutor(
    val window: HostActivity
) : ViewTreeObserver.OnDrawListener, Runnable, Executor {

    var pendingRunnable: Runnable? = null
    var drawRequested = false
    /**
     * A deadline, not a creation time: ten seconds after construction, draws with no pending work
     * unregister the listener.
     */
    val createdAt = SystemClock.uptimeMillis() + 10000L

    /**
     * @param view The view whose tree observer gets this draw listener.
     */
    fun postToDrawHandler(view: View) {
        // Guards against adding this listener to the tree observer more than once.
        if (!drawRequested) {
            drawRequested = true
            view.viewTreeObserver.addOnDrawListener(this)
        }
    }

    /**
     * Stores [runnable] to run on the next draw and requests one,
     * or posts the registration first when no draw listener is active.
     */
    override fun execute(runnable: Runnable) {
        pendingRunnable = runnable
        val decorView = window.window.decorView
        if (drawRequested) {
            // invalidate may only be called on the main thread; postInvalidate is used from other
            // threads.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate()
            } else {
                decorView.postInvalidate()
            }
        } else {
            // No listener is active yet, so the work is deferred to the next animation frame.
            decorView.postOnAnimation(ExecutorRunnable(this, 9))
        }
    }

    /**
     * Runs the pending [Runnable] on draw. The [DrawListenerExecutor] is
     * removed from the ViewTreeObserver once the reporter has reported.
     */
    override fun onDraw() {
        val runnable = pendingRunnable
        if (runnable != null) {
            runnable.run()
            pendingRunnable = null
            val reporter = window.fullyDrawnReporter.value
            val reported = synchronized(reporter.lock) { reporter.reported }
            // The listener stays until reporting is done, so later runnables still run on draw.
            if (reported) {
                drawRequested = false
                // Removal is posted because a draw listener cannot be removed from inside onDraw.
                window.window.decorView.post(this)
            }
        } else if (SystemClock.uptimeMillis() > createdAt) {
            // this method can be invoked even when there's no work to do
            // drop this after 10 seconds
            drawRequested = false
            window.window.decorView.post(this)
        }
    }

    /**
     * Removes this from the ViewTreeObserver
     */
    override fun run() {
        window.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }
}
