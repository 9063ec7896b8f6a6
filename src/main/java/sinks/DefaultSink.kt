/*
 * Defines the one-method log sink and a sink that prints each line.
 */
package sinks

interface LogSink {
    fun log(message: String)
}

/** Writes log lines to standard output. */
class DefaultSink(val kind: Int) : LogSink {
    override fun log(message: String) = println(message)
}
