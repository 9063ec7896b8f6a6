/*
 * A single stateless instance, reachable only through INSTANCE.
 */
package shared

/** The one shared value. */
class SharedValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = SharedValue()
    }
}
