/*
 * Tests the up-next home screen widget fed through the widget channel. update stores the task list
 * as a JSON string, and the widget service's view factory builds one row per task from it. The
 * provider sets up the placed widget's list, empty view and click target. rowTitles reads the rows
 * back the way a widget host would.
 */
package com.sylenor.appp

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Three high-priority tasks titled Task 1 to Task 3, whose times differ by 1 ms each.
     */
    private val tasks = JSONArray((1..3).map {
        JSONObject().put("id", "t$it").put("title", "Task $it").put("priority", "high").put("time", 1_700_000_000_000L + it).put("created", 1L)
    }).toString()

    private fun rowTitles(): List<String> {
        // Builds the factory through the service, as a widget host would, then inflates each row
        // to read its title.
        val factory = Robolectric.setupService(UpNextWidgetService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        return (0 until factory.count).map {
            factory.getViewAt(it).apply(app, FrameLayout(app)).findViewById<TextView>(R.id.task_title).text.toString()
        }
    }

    @Test
    fun updateFillsThePlacedWidgetAndClearEmptiesIt() {
        val activity = launch().get()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(UpNextWidgetProvider::class.java, R.layout.widget_up_next)
        activity.call("widget", "update", mapOf("tasks" to tasks))
        assertEquals(listOf("Task 1", "Task 2", "Task 3"), rowTitles())
        val view = widgets.getViewFor(id)
        // The list's empty view is the placeholder shown when there are no rows.
        assertEquals(R.id.up_next_empty, view.findViewById<ListView>(R.id.up_next_list).emptyView.id)
        view.findViewById<android.view.View>(R.id.widget_root).performClick()
        // Clicking the widget root opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Overwrites the widget with a single row layout, so the next step has to rebuild it.
        AppWidgetManager.getInstance(app).updateAppWidget(id, android.widget.RemoteViews(app.packageName, R.layout.widget_up_next_item))
        // An options change makes the provider rebuild the widget, which brings back the list and
        // its empty view.
        UpNextWidgetProvider().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, Bundle())
        assertEquals(R.id.up_next_empty, widgets.getViewFor(id).findViewById<ListView>(R.id.up_next_list).emptyView.id)
        activity.call("widget", "clear")
        // After clear the factory has no rows.
        assertEquals(emptyList<String>(), rowTitles())
    }

    @Test
    fun updateStoresTasksWithNoWidgetPlaced() {
        // update answers once even when no widget is placed.
        assertEquals(1, launch().get().call("widget", "update", mapOf("tasks" to tasks)).answers)
        // The JSON is stored unchanged under up_next, and the factory later reads its three rows
        // from there.
        assertEquals(tasks, app.getSharedPreferences("calma_widget", 0).getString("up_next", null))
        assertEquals(3, rowTitles().size)
    }
}
