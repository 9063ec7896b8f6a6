/*
 * Re-registers stored location reminders as geofences, but only with fine location permission; the
 * reminders come from ReminderStore and go back to it unchanged.
 */
package reminders

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import org.json.JSONObject

object ReminderScheduler {

    /**
     * Re-arms the geofence of every stored reminder; without location permission nothing is armed.
     */
    fun reschedule(context: Context) {
        if (!hasLocationPermission(context)) return
        // An empty store still reaches add, which returns at once.
        ReminderStore.add(context, loadReminders(context).values.toList())
    }

    fun loadReminders(context: Context): Map<String, JSONObject> = ReminderStore.load(context)

    /**
     * Coarse location permission alone counts as no permission.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
}
