/*
 * Posts and cancels notifications by tag and id through NotificationManagerCompat. cancel takes
 * the id before the tag but passes them to the manager in tag-first order.
 */
package notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationSender(val context: Context) {

    @SuppressLint("MissingPermission")
    fun notify(tag: String, id: Int, notification: Notification) {
        NotificationManagerCompat.from(context).notify(tag, id, notification)
    }

    fun cancel(id: Int, tag: String) {
        NotificationManagerCompat.from(context).cancel(tag, id)
    }
}
