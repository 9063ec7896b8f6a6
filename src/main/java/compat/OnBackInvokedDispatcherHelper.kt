/*
 * Returns an activity's OnBackInvokedDispatcher, which exists only from API 33; RequiresApi makes
 * callers check.
 */
package compat

import android.app.Activity
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

object OnBackInvokedDispatcherHelper {

    @RequiresApi(33)
    fun getDispatcher(activity: Activity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher
}
