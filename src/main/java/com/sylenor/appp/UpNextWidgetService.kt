/*
 * Hands the Up Next widget's collection list an UpNextRemoteViewsFactory built on the application
 * context.
 */
package com.sylenor.appp

import android.content.Intent
import android.widget.RemoteViewsService
import app.task.channel.UpNextRemoteViewsFactory

class UpNextWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory =
        UpNextRemoteViewsFactory(applicationContext)
}
