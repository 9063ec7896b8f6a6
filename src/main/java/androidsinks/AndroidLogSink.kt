/*
 * Calls the static i(String, String) of logClass with a fixed tag. Any reflective failure,
 * including an exception thrown inside i, passes the message to sink instead.
 */
package androidsinks

import sinks.LogSink

/** Writes log lines through android.util.Log, reached by [logClass]; [sink] takes what Log can't. */
class AndroidLogSink(val logClass: Class<*>, val sink: LogSink) : LogSink {
    override fun log(message: String) {
        try {
            logClass.getMethod("i", String::class.java, String::class.java).invoke(null, "Calma", message)
        } catch (error: ReflectiveOperationException) {
            sink.log(message)
        }
    }
}
