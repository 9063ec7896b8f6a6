/*
 * Lets a finished value travel among untyped results; unwrap makes wrapped and plain values read
 * alike.
 */
package coroutines

/** A finished value, wrapped as a result. */
class WrappedResult(@JvmField val value: Any?) {
    companion object {
        /** The value inside a wrapped result; anything else as it is. */
        @JvmStatic
        fun unwrap(result: Any?): Any? = if (result is WrappedResult) result.value else result
    }
}
