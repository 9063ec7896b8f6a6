/*
 * Refreshes every given home-screen widget with a list backed by UpNextWidgetService, an empty
 * view and one shared launch PendingIntent.
 */
package widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.sylenor.appp.R
import com.sylenor.appp.UpNextWidgetService

object UpNextWidgetUpdater {

    /**
     * Rebuilds each widget's views: the list served by UpNextWidgetService, its empty view, and a
     * tap that opens the app.
     */
    fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // One immutable PendingIntent with request code 0 serves every widget, and
        // FLAG_UPDATE_CURRENT refreshes an existing one's extras.
        val open = PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        for (id in ids) {
            val service = Intent(context, UpNextWidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // The data makes each widget's intent distinct, so each gets its own factory.
            service.data = Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME))
            val views = RemoteViews(context.packageName, R.layout.widget_up_next)
            views.setRemoteAdapter(R.id.up_next_list, service)
            views.setEmptyView(R.id.up_next_list, R.id.up_next_empty)
            views.setOnClickPendingIntent(R.id.widget_root, open)
            // Replaces the widget's whole set of views on each call.
            manager.updateAppWidget(id, views)
        }
    }
}
