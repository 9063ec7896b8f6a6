/*
 * Helpers that play the Dart side of the method channels. Answer records a reply, call sends one
 * method call to a named channel of the activity's engine, and launch builds MainActivity through
 * its setup lifecycle.
 */
package com.sylenor.appp

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** Plays the Dart side: what one call on a channel answered. */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    /**
     * Counts every reply of any kind, so a test can tell no reply from a doubled one.
     */
    var answers = 0

    override fun success(result: Any?) { value = result; answers++ }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; answers++ }
    override fun notImplemented() { notImplemented = true; answers++ }
}

/**
 * Needs a launched activity whose engine is set, and adds the app's channel prefix to the short
 * name.
 */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Answer =
    Answer().also { flutterEngine!!.dartExecutor.send("com.sylenor.appp/$channel", MethodCall(method, arguments), it) }

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
