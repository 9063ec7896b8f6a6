// Stand-in for the Flutter engine, which no registry here serves: the messenger that routes calls
// between the app's channels and the Dart side, which a try or a test plays.
package io.flutter.plugin.common

class BinaryMessenger {
    /** The app's handlers, by channel name. */
    val handlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listeners, by channel name; what one returns answers the app's call. */
    val dartListeners = HashMap<String, (MethodCall) -> Any?>()

    /** Plays the Dart side: sends a call on [channel]; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        // Calls pass unencoded, so no codec rejects unsupported argument types as Flutter's would.
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
