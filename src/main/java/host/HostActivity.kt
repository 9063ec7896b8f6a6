/*
 * Drives its own lifecycle registry from the platform callbacks. Create, start and resume events
 * are sent after the super call, and pause, stop and destroy events are sent before it. Saved
 * state passes through the controller on restore and on save. The back dispatcher, the view-model
 * factory and the drawn reporter are made lazily by ActivityViewModelInit.
 */
package host

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import app.activity.ActivityViewModelInit
import app.activity.BackPressedDispatcher
import app.activity.DrawListenerExecutor
import app.activity.DrawnReporter
import app.activity.ResultRegistry

/**
 * The activity host: a lifecycle and saved-state owner with a back dispatcher, a fully-drawn
 * reporter on its draw executor, a view-model factory and a registry of activity results.
 */
open class HostActivity : Activity(), LifecycleOwner, SavedStateRegistryOwner {
    val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Private; other code reaches its registry only through savedStateRegistry.
     */
    private val savedStateController = SavedStateRegistryController.create(this)
    val fullyDrawnLock = DrawListenerExecutor(this)
    /**
     * Each lazy value is built on its first .value read, and its cast throws ClassCastException if
     * ActivityViewModelInit returns another type.
     */
    val fullyDrawnReporter = lazy { ActivityViewModelInit(this, 2)() as DrawnReporter }
    val viewModelFactory = lazy { ActivityViewModelInit(this, 0)() as SavedStateViewModelFactory }
    val backPressedDispatcher = lazy { ActivityViewModelInit(this, 3)() as BackPressedDispatcher }
    val resultRegistry = ResultRegistry(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs while the lifecycle is still INITIALIZED, as the controller requires, and before
        // super.onCreate so that restored state is there during creation.
        savedStateController.performRestore(savedInstanceState)
        super.onCreate(savedInstanceState)
        // Made before ON_CREATE, so its observer registers the platform back callback then.
        backPressedDispatcher.value
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super, so the registry's entries are added to the bundle the platform has
        // already filled.
        savedStateController.performSave(outState)
    }

    @Deprecated("Back presses go to the back dispatcher")
    override fun onBackPressed() {
        // super.onBackPressed is never called, so whether the activity finishes is left to the
        // dispatcher.
        backPressedDispatcher.value.onBackPressed()
    }

    @Deprecated("Results go to the result registry")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results that the registry declines fall through to the platform handler.
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
