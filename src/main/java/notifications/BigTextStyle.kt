/*
 * Copies each assigned big text into the compat style and keeps it readable back.
 */
package notifications

import androidx.core.app.NotificationCompat

class BigTextStyle(val kind: Int) : NotificationCompat.BigTextStyle() {
    var bigText: CharSequence? = null
        set(value) {
            field = value
            bigText(value)
        }
}
