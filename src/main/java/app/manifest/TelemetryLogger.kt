/*
 * Logs telemetry errors through android.util.Log at error level.
 */
package app.manifest

import android.util.Log

object TelemetryLogger {
    fun error(message: String) {
        Log.e("Telemetry", message)
    }
}
