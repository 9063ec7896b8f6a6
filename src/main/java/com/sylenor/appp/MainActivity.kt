package com.sylenor.appp

import android.content.Intent
import app.task.channel.ChannelCallHandler
import app.telemetry.TelemetryCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import notifications.NotificationSender
import org.json.JSONObject
import reminders.ReminderScheduler

class MainActivity : FlutterActivity() {
    var flutterChannel: MethodChannel? = null
    var pendingReminder: String? = null
    var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Must equal the action GeofenceReceiver sets on the Mark-done intent.
     */
    private companion object {
        const val ACTION_MARK_DONE =
            "com.sylenor.appp.LOCATION_MARK_DONE"
    }

    /**
     * Registers the channels once the engine is ready, then takes a Mark-done tap that started
     * the app cold.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        flutterChannel = MethodChannel(messenger, "com.sylenor.appp/location")
        flutterChannel?.setMethodCallHandler(ChannelCallHandler(this, 0))
        MethodChannel(messenger, "com.sylenor.appp/widget")
            .setMethodCallHandler(ChannelCallHandler(this, 1))
        MethodChannel(messenger, "com.sylenor.appp/updates")
            .setMethodCallHandler(ChannelCallHandler(this, 2))
        MethodChannel(messenger, "com.sylenor.appp/telemetry")
            .setMethodCallHandler(TelemetryCallHandler(applicationContext))
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )
        // 4207 must match the request code used when asking for location permission.
        if (requestCode != 4207) return
        val granted = ReminderScheduler.hasLocationPermission(this)
        if (granted) ReminderScheduler.reschedule(this) // arm pending ones
        pendingPermissionResult?.success(granted)
        // Cleared so a later permission result cannot answer the same call twice.
        pendingPermissionResult = null
    }

    override fun onResume() {
        super.onResume()
        // Permission granted from system settings arrives without
        // our request, so re-arm here.
        if (ReminderScheduler.hasLocationPermission(this)) {
            ReminderScheduler.reschedule(this)
        }
    }

    // A Mark-done tap arrives as an intent: cancel the notification
    // and hand the reminder to the channel.
    fun handleIntent(intent: Intent?) {
        if (intent == null || intent.action != ACTION_MARK_DONE) return
        val reminder = intent.getStringExtra("reminder") ?: return
        intent.action = null // consume: config changes re-deliver intents
        try {
            val id = JSONObject(reminder).getString("id")
            NotificationSender(this).cancel(
                7001, id
            )
        } catch (error: Throwable) {
            // Invalid reminder payload — cancellation can't run
        }
        // Stored before the channel call; when flutterChannel is null, this copy is the only
        // record of the reminder.
        pendingReminder = reminder
        flutterChannel?.invokeMethod("markDone", reminder, null)
    }
}
