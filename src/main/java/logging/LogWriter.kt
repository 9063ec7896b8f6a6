/*
 * Forwards every message, unchanged, to the sink given at construction.
 */
package logging

import sinks.LogSink

class LogWriter(val sink: LogSink) {
    fun log(message: String) = sink.log(message)
}
