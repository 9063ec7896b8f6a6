/*
 * Turns a geofence broadcast into reminder notifications. The Play services intent extras are
 * rebuilt into a GeofenceEvent, and each triggering geofence is matched by request id to a stored
 * reminder. Reminders limited to other weekdays are skipped. Each remaining match posts a
 * high-priority notification in the location_reminders channel, with a tap that opens the app and
 * a Mark done action routed to MainActivity.
 */
package com.sylenor.appp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Parcel
import events.GeofenceEvent
import geofence.GeofenceItem
import java.util.Calendar
import notifications.BigTextStyle
import notifications.NotificationBuilder
import notifications.NotificationSender
import reminders.ReminderScheduler

class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Rebuild the geofencing event from the Play services intent extras.
        val errorCode = intent.getIntExtra("gms_error_code", -1)
        intent.getIntExtra("com.google.android.location.intent.extra.transition", -1)
        val serialized = intent.getSerializableExtra(
            "com.google.android.location.intent.extra.geofence_list"
        ) as ArrayList<*>?
        val geofences = if (serialized == null) null else {
            val list = ArrayList<GeofenceItem>(serialized.size)
            for (i in 0 until serialized.size) {
                // Each list entry is a marshalled GeofenceItem parcel, so it has to be
                // unmarshalled and rewound to position 0 before createFromParcel can read it.
                val bytes = serialized[i] as ByteArray
                val parcel = Parcel.obtain()
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                val item = GeofenceItem.CREATOR.createFromParcel(parcel)
                parcel.recycle()
                list.add(item)
            }
            list
        }
        intent.getParcelableExtra<Location>("com.google.android.location.intent.extra.triggering_location")
        // With neither a geofence list nor an error code there is nothing to handle, and an event
        // that carries an error code is dropped below.
        if (geofences == null && errorCode == -1) return
        val event = GeofenceEvent(errorCode, geofences)
        if (event.errorCode != -1) return

        val reminders = ReminderScheduler.loadReminders(context)
        for (geofence in event.geofences ?: emptyList()) {
            val r = reminders[geofence.requestId] ?: continue

            // Day-of-week filter from the encoded reminder; null = any day.
            val days = r.optJSONArray("weekdays")
            if (days != null) {
                // Calendar numbers the days from Sunday=1 to Saturday=7, so subtracting 1 gives
                // Sunday=0. A stored weekdays array of [1, 5] therefore matches only Monday and
                // Friday.
                val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
                var active = false
                for (i in 0 until days.length()) {
                    if (days.getInt(i) == today) { active = true; break }
                }
                if (!active) continue
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)
                // Channels exist only from API 26, and this one is created on the first match;
                // later calls find it and skip creation.
                if (manager.getNotificationChannel("location_reminders") == null) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            "location_reminders",
                            "Location reminders",
                            NotificationManager.IMPORTANCE_HIGH
                        ).apply {
                            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        }
                    )
                }
            }

            val reminderId = r.getString("id")
            // The id's hash keys both PendingIntents: rc for the content tap and rc + 1 for Mark
            // done. This keeps the two from replacing each other under FLAG_UPDATE_CURRENT, while
            // a repeat trigger for the same reminder updates the existing ones.
            val rc = reminderId.hashCode()
            val launch = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            val content = PendingIntent.getActivity(
                context, rc, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val doneIntent = Intent(context, MainActivity::class.java).apply {
                action = "com.sylenor.appp.LOCATION_MARK_DONE"
                // The whole reminder JSON travels in the reminder extra, and MainActivity reads
                // its id from there to cancel this notification.
                putExtra("reminder", r.toString())
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val done = PendingIntent.getActivity(
                context, rc + 1, doneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationBuilder(context, "location_reminders")
            builder.notification.icon = R.drawable.ic_notification
            builder.contentTitle = NotificationBuilder.limitLength(r.getString("title"))
            builder.contentText = NotificationBuilder.limitLength(r.getString("body"))
            val style = BigTextStyle(0)
            style.bigText = NotificationBuilder.limitLength(r.getString("body"))
            builder.setStyle(style)
            builder.priority = Notification.PRIORITY_HIGH
            builder.category = Notification.CATEGORY_REMINDER
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
            builder.contentIntent = content
            builder.addAction(0, done, "Mark done")
            val notification = builder.build()
            // The reminder id is the tag and 7001 the fixed id, so each reminder keeps one
            // notification and a new trigger replaces it.
            NotificationSender(context).notify(
                reminderId, 7001, notification
            )
        }
    }
}
