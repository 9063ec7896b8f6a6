/*
 * Answers Flutter method-channel calls on Android for three separate groups of methods: location
 * reminders (geofences and permissions), a home-screen "up next" widget, and app self-updates. The
 * constructor's kind chooses the group once, and each call is then dispatched on its method name,
 * with unknown names getting notImplemented. The location branch shares state with MainActivity
 * through its pendingPermissionResult and pendingReminder fields. The widget branch hands data to
 * UpNextWidgetUpdater through the calma_widget preferences.
 */
package app.task.channel

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.sylenor.appp.GeofenceReceiver
import com.sylenor.appp.MainActivity
import com.sylenor.appp.R
import com.sylenor.appp.UpNextWidgetProvider
import com.google.android.gms.location.LocationServices
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import reminders.ReminderStore
import widget.UpNextWidgetUpdater

/**
 * One instance serves one channel: kind 0 handles location reminders, 1 handles the widget, and
 * any other value handles updates.
 */
class ChannelCallHandler(
    val activity: MainActivity,
    val kind: Int
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = activity as Context
        when (kind) {
            0 -> {
                when (call.method) {
                    "requestBackgroundPermission" -> {
                        // Permission is already granted, so the call completes at once without
                        // showing a dialog.
                        if (hasBackgroundLocation(activity)) {
                            result.success(true)
                            return
                        }
                        // An older request that is still waiting is answered false first, so its
                        // Dart future is not left hanging when the new result replaces it.
                        activity.pendingPermissionResult?.success(false)
                        // This result is kept on the activity and not answered here, because it
                        // waits on the permission request below.
                        activity.pendingPermissionResult = result
                        // When fine location is already granted, Android 10 and later need
                        // background location asked in a request of its own; otherwise fine and
                        // coarse are asked together.
                        val needed = if (ContextCompat.checkSelfPermission(
                                activity, Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        } else {
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        }
                        // Request code for the location permission request
                        activity.requestPermissions(needed, 4207)
                    }
                    "hasBackgroundPermission" -> result.success(hasBackgroundLocation(activity))
                    "sync" -> {
                        // A missing argument counts as an empty list, and then every stored
                        // geofence is removed.
                        val incoming = JSONArray(call.argument<String>("reminders") ?: "[]")
                        val regions = (0 until incoming.length()).map { incoming.getJSONObject(it) }
                        // Stored entries are read before the new list is written, so they describe
                        // the geofences from the previous sync.
                        val stored = ReminderStore.load(activity)
                        activity.getSharedPreferences("calma_location_reminders", Context.MODE_PRIVATE)
                            .edit().putString("reminders", JSONArray(regions).toString()).apply()
                        val client = LocationServices.getGeofencingClient(activity)
                        val currentIds = regions.map { it.getString("id") }.toSet()
                        // Only reminders whose signature changed (or that are new) get
                        // their geofence removed and added again.
                        val changed = regions.filter {
                            // An id absent from the store gives null, which never equals the
                            // incoming signature, so new reminders count as changed; getString
                            // throws if id or signature is missing, which fails the whole call.
                            stored[it.getString("id")]?.optString("signature") != it.getString("signature")
                        }
                        // Example: stored has a and b, and incoming has a with a new signature
                        // plus c; changed is a and c, and toRemove is b and a, because c was never
                        // registered.
                        val toRemove = stored.keys.filter { it !in currentIds } +
                            changed.map { it.getString("id") }.filter { stored.containsKey(it) }
                        if (toRemove.isNotEmpty()) {
                            client.removeGeofences(toRemove)
                        }
                        // Only changed reminders are added, so unchanged ones keep their existing
                        // geofence.
                        ReminderStore.add(activity, changed)
                        result.success(null)
                    }
                    "clear" -> {
                        // Removes the geofences tied to this broadcast PendingIntent to
                        // GeofenceReceiver rather than a list of ids; from Android 12 a
                        // PendingIntent must state its mutability, hence FLAG_MUTABLE only on S
                        // and later.
                        LocationServices.getGeofencingClient(activity).removeGeofences(
                            PendingIntent.getBroadcast(
                                activity, 0, Intent(activity, GeofenceReceiver::class.java),
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                        PendingIntent.FLAG_MUTABLE else 0
                            )
                        )
                        // The saved list is replaced by an empty JSON array rather than removed.
                        activity.getSharedPreferences("calma_location_reminders", Context.MODE_PRIVATE)
                            .edit().putString("reminders", JSONArray(emptyList<Any>()).toString()).apply()
                        result.success(null)
                    }
                    "openAppSettings" -> {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                        result.success(null)
                    }
                    "dismiss" -> {
                        (call.argument<String>("id"))?.let {
                            // The reminder id is the notification tag and 7001 is the notification
                            // id, so both must match the posted notification; a missing id skips
                            // the cancel but still reports success.
                            NotificationManagerCompat.from(activity).cancel(it, 7001)
                        }
                        result.success(null)
                    }
                    "takeMarkDone" -> {
                        // Hands out the pending reminder once, and clearing it makes a second call
                        // return null.
                        result.success(activity.pendingReminder)
                        activity.pendingReminder = null
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                when (call.method) {
                    "update" -> {
                        // The string is stored raw without parsing, and a missing argument stores
                        // an empty JSON array.
                        val tasks = call.argument<String>("tasks") ?: "[]"
                        context.getSharedPreferences("calma_widget", Context.MODE_PRIVATE)
                            .edit().putString("up_next", tasks).apply()
                        val manager = AppWidgetManager.getInstance(context)
                        val component = ComponentName(context, UpNextWidgetProvider::class.java)
                        val ids = manager.getAppWidgetIds(component)
                        // With no widgets placed, only the preferences change.
                        if (ids.isNotEmpty()) {
                            UpNextWidgetUpdater.update(context, manager, ids)
                            // Makes the collection bound to up_next_list reload its rows; the update
                            // alone leaves the old rows in place.
                            manager.notifyAppWidgetViewDataChanged(ids, R.id.up_next_list)
                        }
                        result.success(null)
                    }
                    "clear" -> {
                        // Unlike update, this removes the key entirely rather than storing an
                        // empty list.
                        context.getSharedPreferences("calma_widget", Context.MODE_PRIVATE)
                            .edit().remove("up_next").apply()
                        val manager = AppWidgetManager.getInstance(context)
                        val component = ComponentName(context, UpNextWidgetProvider::class.java)
                        val ids = manager.getAppWidgetIds(component)
                        if (ids.isNotEmpty()) {
                            UpNextWidgetUpdater.update(context, manager, ids)
                            manager.notifyAppWidgetViewDataChanged(ids, R.id.up_next_list)
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "updatesDir" -> {
                        // The result of mkdirs is ignored, so the path is returned whether the
                        // directory was just created or already existed.
                        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
                        result.success(dir.absolutePath)
                    }

                    "versionCode" -> {
                        val info =
                            context.packageManager.getPackageInfo(context.packageName, 0)
                        // From Android 9, longVersionCode also carries the major version in its
                        // upper bits; older systems only have the int versionCode, which is
                        // widened so both paths return a Long.
                        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                        result.success(code)
                    }

                    "canInstall" -> result.success(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            context.packageManager.canRequestPackageInstalls() else true
                    )

                    "openInstallSettings" -> {
                        // Below Android 8 there is no per-app install permission screen, so
                        // nothing opens but the call still succeeds.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                        result.success(null)
                    }

                    "install" -> {
                        // A missing path and a missing file both end in the same "missing" error.
                        val path = call.argument<String>("path")
                        val file = path?.let { File(it) }
                        if (file == null || !file.exists()) {
                            result.error("missing", "The update file is missing", null)
                        } else {
                            // The authority is the package name plus .updates and must match a
                            // FileProvider declared by the app; getUriForFile throws if the file
                            // lies outside that provider's configured paths.
                            val uri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.updates",
                                file
                            )
                            // ACTION_VIEW with the APK MIME type hands the content URI to the
                            // system package installer.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(
                                        uri,
                                        "application/vnd.android.package-archive"
                                    )
                                    // GRANT_READ_URI_PERMISSION lets the installer read a content
                                    // URI it could not otherwise open.
                                    addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    )
                                }
                            )
                            // Success only means the installer screen was started, not that the
                            // update was installed.
                            result.success(null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    // Fine location granted and, from Android 10 on, background location too
    private fun hasBackgroundLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)

}
