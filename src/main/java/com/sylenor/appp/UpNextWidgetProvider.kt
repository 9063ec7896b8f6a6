/*
 * Refreshes the Up Next home-screen widget through UpNextWidgetUpdater, both on regular updates
 * and when one widget's size options change.
 */
package com.sylenor.appp

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import widget.UpNextWidgetUpdater

class UpNextWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The updater redraws first, and then the list data is marked changed so the collection
        // reloads.
        UpNextWidgetUpdater.update(context, manager, appWidgetIds)
        // Force a rebind so collections pick up the fresh payload.
        manager.notifyAppWidgetViewDataChanged(
            appWidgetIds, R.id.up_next_list
        )
    }

    /**
     * Only the resized widget is redrawn here, and its list data is not marked changed.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        UpNextWidgetUpdater.update(
            context, manager, intArrayOf(appWidgetId)
        )
    }
}
