// Stand-in for the Flutter engine, which no registry here serves: a method call as the Dart side
// sends it on a channel.
package io.flutter.plugin.common

/**
 * Non-map arguments give null here, while Flutter's argument throws.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
