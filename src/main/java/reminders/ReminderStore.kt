/*
 * Reads reminders as a JSON array from private shared preferences and turns them into Play
 * services geofences that broadcast to GeofenceReceiver. load keys each reminder object by its id.
 * add builds one circle per reminder, which never expires and fires on enter.
 */
package reminders

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.sylenor.appp.GeofenceReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reminders that "sync" writes, and the geofences that fire them.
 */
object ReminderStore {

    /**
     * The stored reminders by id, in their stored order; nothing stored gives an empty map.
     */
    fun load(context: Context): Map<String, JSONObject> {
        // A missing key returns the empty map before any parsing. A malformed array, or a reminder
        // without an id, throws JSONException.
        val stored = context.getSharedPreferences("calma_location_reminders", Context.MODE_PRIVATE)
            .getString("reminders", null) ?: return emptyMap()
        val array = JSONArray(stored)
        val reminders = LinkedHashMap<String, JSONObject>()
        for (i in 0 until array.length()) {
            val reminder = array.getJSONObject(i)
            // A repeated id keeps the later object, at the first id's position.
            reminders[reminder.getString("id")] = reminder
        }
        return reminders
    }

    /**
     * Registers one geofence per reminder: request id = reminder id, a circle of latitude,
     * longitude and radius (metres), firing on enter. The PendingIntent equals the one "clear"
     * removes by (request code 0, same receiver, same flags).
     */
    @SuppressLint("MissingPermission")
    fun add(context: Context, reminders: List<JSONObject>) {
        // A GeofencingRequest must hold at least one geofence.
        if (reminders.isEmpty()) return
        // getString and getDouble throw JSONException on a missing or wrongly typed field, so one
        // bad reminder stops the whole registration before anything is added.
        val geofences = reminders.map {
            Geofence.Builder()
                .setRequestId(it.getString("id"))
                .setCircularRegion(
                    it.getDouble("latitude"),
                    it.getDouble("longitude"),
                    it.getDouble("radius").toFloat()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()
        }
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
        // From Android 12 on, a mutability flag is required, and FLAG_MUTABLE lets Play services
        // put the geofence event into the intent.
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(context, GeofenceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0
        )
        LocationServices.getGeofencingClient(context).addGeofences(request, intent)
    }
}
