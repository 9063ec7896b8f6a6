/*
 * Drives the telemetry method channel of a launched MainActivity and checks the signals it posts
 * to a MockWebServer. Each test sends calls through send, which waits for the single answer. It
 * then reads the posted JSON body with signal, or confirms with noSignal that nothing arrived.
 * Most tests call started first, making the server URL the endpoint and setting a default user.
 * Before that, calls are only logged.
 */
package app.telemetry

import android.os.Looper
import app.manifest.ManifestRepository
import com.sylenor.appp.Answer
import com.sylenor.appp.MainActivity
import com.sylenor.appp.call
import com.sylenor.appp.launch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Each test starts with no shared ManifestRepository instance. With fail-fast set on the
        // dispatcher, every request gets an empty default response instead of waiting for a queued
        // one, so the app's posts never hang.
        ManifestRepository.instance = null
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        server.start()
        activity = launch().get()
    }

    @After
    fun stop() = server.shutdown()

    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
        val answer = activity.call("telemetry", method, arguments)
        // The loop keeps running the main looper, because the reply may be posted there. It stops
        // once the answer arrives or after 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (answer.answers == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Exactly one answer is required, so both a missing reply and a doubled reply fail the
        // test.
        assertEquals(1, answer.answers)
        return answer
    }

    private fun started() = send("start", mapOf("appID" to "app", "endpoint" to server.url("/v2/").toString(), "defaultUser" to "default"))

    private fun signal(): JSONObject {
        // Waits up to five seconds for the next request; the !! fails the test when none came.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        return JSONObject(request.body.readUtf8())
    }

    /**
     * Nothing may arrive within 200 ms.
     */
    private fun noSignal() = assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))

    @Test
    fun beforeStartEveryCallLogsAndAnswers() {
        send("coreFeatureUsed", mapOf("featureName" to "search"))
        send("userRatingSubmitted", mapOf("rating" to 5))
        noSignal()
        // Calls made before start still answer, but they log that telemetry is not initialized and
        // send nothing.
        assertTrue(ShadowLog.getLogsForTag("Telemetry").any { it.msg.contains("not initialized") })
    }

    @Test
    fun signalsCarryTypeUserParametersAndTime() {
        started()
        send("acquiredUser", mapOf("channel" to "ads", "parameters" to mapOf("campaign" to "x")))
        var sent = signal()
        assertEquals("TelemetryDeck.Acquisition.userAcquired", sent.getString("type"))
        assertEquals("default", sent.getString("clientUser"))
        assertEquals("ads", sent.getJSONObject("payload").getString("TelemetryDeck.Acquisition.channel"))
        // Extra parameters are merged into the payload beside the channel key.
        assertEquals("x", sent.getJSONObject("payload").getString("campaign"))
        assertTrue(sent.getString("time").isNotEmpty())

        // After newDefaultUser, later signals carry u2 as the client user instead of default.
        send("newDefaultUser", mapOf("user" to "u2"))
        send("coreFeatureUsed", mapOf("featureName" to "search"))
        sent = signal()
        assertEquals("u2", sent.getString("clientUser"))
        assertEquals("search", sent.getJSONObject("payload").getString("TelemetryDeck.Activation.featureName"))
    }

    @Test
    fun errorsSendOnlyGivenFields() {
        started()
        send("errorOccurred", mapOf("id" to "E1", "duration" to 1.5, "timestamp" to "2026-01-01T00:00:00Z"))
        val payload = signal().getJSONObject("payload")
        assertEquals("E1", payload.getString("TelemetryDeck.Error.id"))
        // A duration of 1.5 seconds is sent as text with three decimals, 1.500.
        assertEquals("1.500", payload.getString("TelemetryDeck.Signal.durationInSeconds"))
        // Category and message are left out when not given, rather than sent empty.
        assertFalse(payload.has("TelemetryDeck.Error.category") || payload.has("TelemetryDeck.Error.message"))
        send("errorOccurred", mapOf("id" to "E2", "category" to "user-input", "message" to "bad"))
        assertEquals("user-input", signal().getJSONObject("payload").getString("TelemetryDeck.Error.category"))
    }

    @Test
    fun durationIsSentOnceWithMergedParameters() {
        started()
        send("startDurationSignal", mapOf("signalType" to "load", "parameters" to mapOf("a" to "start", "b" to "start")))
        send("stopAndSendDurationSignal", mapOf("signalType" to "load", "parameters" to mapOf("b" to "stop")))
        val payload = signal().getJSONObject("payload")
        assertEquals("start", payload.getString("a"))
        // Start and stop parameters are merged, and on the shared key b the stop value wins.
        assertEquals("stop", payload.getString("b"))
        assertTrue(payload.has("TelemetryDeck.Signal.durationInSeconds"))
        // The first stop consumed the load duration, so a second stop sends nothing and logs the
        // signal as untracked.
        send("stopAndSendDurationSignal", mapOf("signalType" to "load"))
        noSignal()
        assertTrue(ShadowLog.getLogsForTag("Telemetry").any { it.msg.contains("untracked signal load") })
    }

    @Test
    fun ratingsOutsideZeroToTenAreNotSent() {
        started()
        // 11 is above the accepted range of 0 to 10, so nothing is sent.
        send("userRatingSubmitted", mapOf("rating" to 11))
        noSignal()
        send("userRatingSubmitted", mapOf("rating" to 7, "comment" to "nice"))
        val payload = signal().getJSONObject("payload")
        // The rating value reaches the payload as text.
        assertEquals("7", payload.getString("TelemetryDeck.Referral.ratingValue"))
        assertEquals("nice", payload.getString("TelemetryDeck.Referral.ratingComment"))
    }
}
