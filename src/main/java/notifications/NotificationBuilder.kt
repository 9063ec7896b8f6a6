/*
 * Gathers a notification's fields through properties and setters. build then copies them into a
 * NotificationCompat.Builder and ORs the stored flags onto the result.
 */
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Collects a notification's parts and builds it through NotificationCompat.
 * notification holds the icon and the flags.
 */
class NotificationBuilder(val context: Context, val channelId: String) {
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = Notification.PRIORITY_DEFAULT
    var category: String? = null
    var contentIntent: PendingIntent? = null
    private var style: NotificationCompat.Style? = null
    private val actions = ArrayList<NotificationCompat.Action>()

    fun setStyle(style: NotificationCompat.Style) {
        this.style = style
    }

    /**
     * Sets or clears only the bits in flag. For example, flags 0b0011 with setFlag(0b0010, false)
     * become 0b0001.
     */
    fun setFlag(flag: Int, value: Boolean) {
        notification.flags =
            if (value) notification.flags or flag else notification.flags and flag.inv()
    }

    fun addAction(icon: Int, intent: PendingIntent, title: CharSequence) {
        actions.add(NotificationCompat.Action(icon, title, intent))
    }

    fun build(): Notification {
        // Of notification's fields, only the icon is read here and the flags at the end; its other
        // fields are not used.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setStyle(style)
            .setPriority(priority)
            .setCategory(category)
            .setContentIntent(contentIntent)
        // Actions are added in the order addAction received them.
        for (action in actions) builder.addAction(action)
        // The OR keeps any flags the compat builder set itself; bits cleared through setFlag are
        // not forced off here.
        return builder.build().apply { flags = flags or notification.flags }
    }

    companion object {
        /**
         * Cuts text to 5120 characters, the most a notification keeps.
         */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}
