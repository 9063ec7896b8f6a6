/*
 * run casts its executor to DrawListenerExecutor, so any other executor throws ClassCastException.
 */
package tasks

import app.activity.DrawListenerExecutor
import java.util.concurrent.Executor

/**
 * Posted on the next animation frame when no draw listener is on yet: puts the executor's draw
 * listener on the decor view and asks for a draw.
 */
class ExecutorRunnable(val executor: Executor, val kind: Int) : Runnable {

    override fun run() {
        val drawExecutor = executor as DrawListenerExecutor
        val decorView = drawExecutor.window.window.decorView
        drawExecutor.postToDrawHandler(decorView)
        // invalidate requests a new frame, so the listener just attached sees a draw.
        decorView.invalidate()
    }
}
