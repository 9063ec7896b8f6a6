/*
 * Runs the report on executor, where a flag guarded by lock lets only the first of any number of
 * calls, even racing ones, invoke reportFullyDrawn; its return value is dropped.
 */
package app.activity

import java.util.concurrent.Executor

/**
 * Reports the activity fully drawn, once, through [reportFullyDrawn] run on [executor].
 */
class DrawnReporter(val executor: Executor, val reportFullyDrawn: () -> Any?) {
    val lock = Any()
    var reported = false

    fun fullyDrawnReported() {
        executor.execute {
            synchronized(lock) {
                if (!reported) {
                    reported = true
                    reportFullyDrawn()
                }
            }
        }
    }
}
