/*
 * Checks that launching MainActivity registers the four app channels in this order. It also checks
 * that a call on a channel with no handler still gets a reply, marked as not implemented.
 */
package com.sylenor.appp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersTheChannels() {
        val activity = launch().get()
        assertEquals(
            listOf("com.sylenor.appp/location", "com.sylenor.appp/widget", "com.sylenor.appp/updates", "com.sylenor.appp/telemetry"),
            activity.flutterEngine!!.dartExecutor.handlers.keys.toList()
        )
        assertEquals(true, activity.call("unknown", "x").notImplemented)
    }
}
