/*
 * Tests the location reminders behind MainActivity's location channel. The static LocationServices
 * factory returns a Mockito mock, so tests learn what was registered or removed by verifying calls
 * on that mock. Reminders go in as a JSON string through sync. Geofence events are faked by
 * calling GeofenceReceiver directly with the extras the location service uses. Results are read
 * from the shadow NotificationManager and from ReminderStore.
 */
package com.sylenor.appp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationRemindersTest {
    private val client = mock(GeofencingClient::class.java)
    private lateinit var services: MockedStatic<LocationServices>
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Calendar numbers Sunday as 1, so this gives 0 for Sunday through 6 for Saturday, the
     * numbering the tests use in a reminder's weekdays list.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

    @Before
    fun fakeGeofencing() {
        // mockStatic acts only on the creating thread and must be closed in release; otherwise the
        // next test's mockStatic of the same class fails.
        services = Mockito.mockStatic(LocationServices::class.java)
        // Both overloads, Context and Activity, return the same mock, so either path the app takes
        // is recorded.
        services.`when`<GeofencingClient> { LocationServices.getGeofencingClient(any(android.content.Context::class.java)) }.thenReturn(client)
        services.`when`<GeofencingClient> { LocationServices.getGeofencingClient(any(android.app.Activity::class.java)) }.thenReturn(client)
    }

    @After
    fun release() = services.close()

    /**
     * Every reminder sits at the same place and radius, and the weekdays key is left out entirely
     * when no list is given.
     */
    private fun reminder(id: String, signature: String, weekdays: List<Int>? = null) =
        JSONObject().put("id", id).put("title", "Title $id").put("body", "Body $id").put("signature", signature)
            .put("latitude", 52.5).put("longitude", 13.4).put("radius", 150).apply { weekdays?.let { put("weekdays", JSONArray(it)) } }

    private fun sync(activity: MainActivity, vararg reminders: JSONObject) =
        activity.call("location", "sync", mapOf("reminders" to JSONArray(reminders.toList()).toString()))

    /**
     * Verifies addGeofences ran exactly that many times. The captor's value is the request from
     * the last call, so the ids are those registered most recently.
     */
    private fun registeredIds(times: Int = 1): List<String> {
        val request = ArgumentCaptor.forClass(GeofencingRequest::class.java)
        verify(client, Mockito.times(times)).addGeofences(request.capture(), any(PendingIntent::class.java))
        return request.value.geofences.map { it.requestId }
    }

    private fun broadcast(vararg ids: String, errorCode: Int? = null) {
        val intent = Intent(app, GeofenceReceiver::class.java)
        // The error code extra is added only when asked for, independently of the geofence extras.
        errorCode?.let { intent.putExtra("gms_error_code", it) }
        if (ids.isNotEmpty()) {
            intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            // Each geofence is written into a Parcel and marshalled to bytes, the form this list
            // extra holds. The parcel is recycled once its bytes are taken.
            intent.putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(ids.map { id ->
                val parcel = Parcel.obtain()
                (Geofence.Builder().setRequestId(id).setCircularRegion(52.5, 13.4, 150f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build() as Parcelable).writeToParcel(parcel, 0)
                parcel.marshall().also { parcel.recycle() }
            }))
        }
        // The receiver is invoked directly, so its work has finished when this returns.
        GeofenceReceiver().onReceive(app, intent)
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun syncRegistersNewAndChangedRemindersOnly() {
        val activity = launch().get()
        // Sync answers exactly once.
        assertEquals(1, sync(activity, reminder("a", "1"), reminder("b", "1")).answers)
        assertEquals(listOf("a", "b"), registeredIds())
        sync(activity, reminder("b", "2"), reminder("c", "1"))
        // Reminder a was dropped and b changed its signature, so both are removed. Only b and c
        // are then registered, and the store keeps just those two.
        verify(client).removeGeofences(listOf("a", "b"))
        assertEquals(listOf("b", "c"), registeredIds(2))
        assertEquals(listOf("b", "c"), reminders.ReminderStore.load(app).keys.toList())
    }

    @Test
    fun clearRemovesByPendingIntentAndEmptiesTheList() {
        val activity = launch().get()
        sync(activity, reminder("a", "1"))
        activity.call("location", "clear")
        // Clear removes by the PendingIntent rather than by a list of ids.
        verify(client).removeGeofences(any(PendingIntent::class.java))
        assertEquals(emptyMap<String, JSONObject>(), reminders.ReminderStore.load(app))
    }

    @Test
    fun geofenceBroadcastNotifiesMatchingRemindersOfToday() {
        // Reminder a has no weekdays and fires on any day, b fires only tomorrow, and c only
        // today. On a Saturday, 6, tomorrow is (6 + 1) % 7 = 0. The unknown id matches no
        // reminder.
        sync(launch().get(), reminder("a", "1"), reminder("b", "1", listOf((today + 1) % 7)), reminder("c", "1", listOf(today)))
        broadcast("a", "b", "c", "unknown")
        val notifications = posted()
        // Only a and c are posted.
        assertEquals(2, notifications.size)
        val first = notifications.first { it.extras.getString("android.title") == "Title a" }
        assertEquals("Body a", first.extras.getCharSequence("android.text").toString())
        assertEquals("Body a", first.extras.getCharSequence("android.bigText").toString())
        assertEquals("location_reminders", first.channelId)
        assertEquals("Mark done", first.actions.single().title)
        // Each notification's tag is its reminder id.
        assertEquals(listOf("a", "c"), shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.map { it.tag }.sorted())
    }

    @Test
    fun errorsAndForeignIntentsPostNothing() {
        sync(launch().get(), reminder("a", "1"))
        // An intent carrying an error code posts nothing, and neither does an intent without
        // geofence data.
        broadcast("a", errorCode = 1000)
        broadcast()
        assertEquals(0, posted().size)
    }

    @Test
    fun markDoneReachesTheDartSideWarmAndCold() {
        val controller = launch()
        val activity = controller.get()
        sync(activity, reminder("a", "1"))
        broadcast("a")
        val received = ArrayList<Any?>()
        // Records the arguments of every message the app sends to Dart on the location channel;
        // returning null sends no reply back.
        activity.flutterEngine!!.dartExecutor.dartListeners["com.sylenor.appp/location"] = { received.add(it.arguments); null }
        val done = shadowOf(posted().single().actions.single().actionIntent).savedIntent
        // Delivering the mark-done intent to the running activity sends the id straight to Dart
        // and cancels the notification.
        controller.newIntent(done)
        assertEquals("a", JSONObject(received.single() as String).getString("id"))
        assertEquals(0, posted().size)

        broadcast("a")
        // Cold start: a new activity is created from the mark-done intent, with the action set
        // explicitly.
        val cold = Robolectric.buildActivity(MainActivity::class.java, Intent(done).setAction("com.sylenor.appp.LOCATION_MARK_DONE")).setup().get()
        assertEquals(0, posted().size)
        // On a cold start the id is kept until Dart asks with takeMarkDone. It is handed out only
        // once, so the second call gives null.
        assertEquals("a", JSONObject(cold.call("location", "takeMarkDone").value as String).getString("id"))
        assertNull(cold.call("location", "takeMarkDone").value)
    }

    @Test
    fun permissionIsAskedThenAnsweredAndRemindersRearmed() {
        val activity = launch().get()
        sync(activity, reminder("a", "1"))
        val answer = activity.call("location", "requestBackgroundPermission")
        assertEquals(4207, shadowOf(activity).lastRequestedPermission.requestCode)
        // The request stays unanswered until the permission result arrives.
        assertEquals(0, answer.answers)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The result arrays are empty, so the true answer can only come from the permissions
        // granted just before. Request code 4207 must match the one asked with.
        activity.onRequestPermissionsResult(4207, arrayOf(), intArrayOf())
        assertEquals(true, answer.value)
        // Getting the permission also registers the stored reminders again, which makes a second
        // addGeofences call.
        assertEquals(listOf("a"), registeredIds(2))
        assertEquals(true, activity.call("location", "hasBackgroundPermission").value)
        // Once the permission is held, a new request answers true at once.
        assertEquals(true, activity.call("location", "requestBackgroundPermission").value)
    }

    @Test
    fun bootRearmsOnlyWithPermission() {
        sync(launch().get(), reminder("a", "1"))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Without location permission, boot registers nothing more, leaving only the one call from
        // sync.
        registeredIds(1)
        // Fine location alone is enough for boot to register the reminders again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("a"), registeredIds(2))
    }

    @Test
    fun dismissCancelsAndSettingsOpen() {
        val activity = launch().get()
        sync(activity, reminder("a", "1"))
        broadcast("a")
        activity.call("location", "dismiss", mapOf("id" to "a"))
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.size)
        activity.call("location", "openAppSettings")
        // openAppSettings starts the application details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
