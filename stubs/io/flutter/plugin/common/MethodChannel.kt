// Stand-in for the Flutter engine, which no registry here serves: a named channel on the engine's
// messenger.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** Answers one call, once. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** Sends a call to the Dart side's listener on this channel; with none, [callback] hears notImplemented. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        val listener = messenger.dartListeners[name]
        if (listener == null) {
            callback?.notImplemented()
        } else {
            // The answer comes at once on the caller's thread, where Flutter replies
            // asynchronously, and an exception from the listener propagates instead of reaching
            // error.
            val answer = listener(MethodCall(method, arguments))
            callback?.success(answer)
        }
    }
}
