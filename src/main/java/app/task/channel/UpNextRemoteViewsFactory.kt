/*
 * Feeds the home-screen widget's list. onDataSetChanged rebuilds rows from a JSON array kept in
 * the widget preferences under "up_next", and getViewAt turns each row into a RemoteViews showing
 * its title and time. The widget host calls onCreate, calls onDataSetChanged again when the data
 * changes, and reads the rows through getCount and getViewAt.
 */
package app.task.channel

import android.content.Context
import android.text.format.DateFormat
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.sylenor.appp.R
import java.util.Date
import org.json.JSONArray

/**
 * The widget's rows: the tasks that the widget channel's "update" stored, one row each.
 */
class UpNextRemoteViewsFactory(val context: Context) : RemoteViewsService.RemoteViewsFactory {
    val rows = ArrayList<TaskItem>()

    override fun onCreate() = onDataSetChanged()

    override fun onDataSetChanged() {
        // Cleared first, so a missing array leaves the widget empty instead of showing old rows.
        rows.clear()
        val stored = context.getSharedPreferences("calma_widget", Context.MODE_PRIVATE)
            .getString("up_next", null) ?: return
        val tasks = JSONArray(stored)
        for (i in 0 until tasks.length()) {
            // id and title must be present or getString throws JSONException; priority, time and
            // created default to an empty string and 0.
            val task = tasks.getJSONObject(i)
            rows.add(
                TaskItem(
                    task.getString("id"),
                    task.getString("title"),
                    task.optString("priority"),
                    task.optLong("time"),
                    task.optLong("created")
                )
            )
        }
    }

    override fun onDestroy() = rows.clear()

    override fun getCount(): Int = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        val task = rows[position]
        return RemoteViews(context.packageName, R.layout.widget_up_next_item).apply {
            setTextViewText(R.id.task_title, task.title)
            // Uses the device's 12- or 24-hour setting; a missing time of 0 shows the epoch's time
            // of day in the local zone.
            setTextViewText(R.id.task_time, DateFormat.getTimeFormat(context).format(Date(task.time)))
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids follow position, so they change when rows move, which hasStableIds reports as false.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false
}
