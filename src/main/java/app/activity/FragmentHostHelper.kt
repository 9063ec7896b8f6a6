/*
 * Default back handling built on the framework fragment manager.
 */
package app.activity

import android.app.Activity

/**
 * The platform's own back handling: pops the fragment back stack, else finishes the activity.
 */
object FragmentHostHelper {

    @Suppress("DEPRECATION")
    fun flush(activity: Activity) {
        val fragments = activity.fragmentManager
        // Popping once state is saved would throw, so that case skips straight to finishing; an
        // empty back stack also leads to finishing.
        if (!fragments.isStateSaved && fragments.popBackStackImmediate()) return
        activity.finishAfterTransition()
    }
}
