/*
 * Robolectric tests of the activity host's lazy parts: back dispatch, the fully-drawn executor,
 * the result registry and the view-model factory. JUnit makes a new test instance for each test,
 * so each test works on a freshly launched activity.
 */
package app.activity

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.content.IntentSender
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.sylenor.appp.MainActivity
import com.sylenor.appp.launch
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payloads.ResultHolder

/**
 * A minimal view model whose SavedStateHandle the factory fills from the activity's intent extras.
 */
class ExtrasViewModel(val handle: SavedStateHandle) : ViewModel()

@RunWith(RobolectricTestRunner::class)
class ActivityHostTest {
    private val activity = launch().get()

    @Test
    fun backRegistersAtCreateAndFinishes() {
        // The dispatcher built during onCreate already holds the platform callback.
        assertNotNull(activity.backPressedDispatcher.value.backInvokedDispatcher)
        var fromThread: BackPressedDispatcher? = null
        // When built off the main thread, the dispatcher has no platform callback until the main
        // looper runs.
        thread { fromThread = ActivityViewModelInit(activity, 3)() as BackPressedDispatcher }.join()
        assertNull(fromThread!!.backInvokedDispatcher)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(fromThread!!.backInvokedDispatcher)
        // With nothing else handling back, the press finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun workRunsOnTheNextDrawUntilReported() {
        val executor = activity.fullyDrawnLock
        val observer = activity.window.decorView.viewTreeObserver
        var ran = 0
        // Queued work waits for a draw, not for the looper, so idling alone leaves ran at 0.
        executor.execute { ran++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ran)
        observer.dispatchOnDraw()
        assertEquals(1, ran)
        // Once completion is reported, the next draw leaves the executor with no draw request
        // pending.
        activity.fullyDrawnReporter.value.fullyDrawnReported()
        observer.dispatchOnDraw()
        assertTrue(activity.fullyDrawnReporter.value.reported)
        assertFalse(executor.drawRequested)

        val idle = DrawListenerExecutor(activity)
        idle.postToDrawHandler(activity.window.decorView)
        // After the looper advances 11 seconds with no draw, the next draw finds no request
        // pending on this executor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        observer.dispatchOnDraw()
        assertFalse(idle.drawRequested)
    }

    @Test
    fun resultsReachTheirCallbackOnceOrAreKept() {
        val registry = activity.resultRegistry
        val results = ArrayList<Any?>()
        registry.register("pick") { results.add(it) }
        val request = Intent("pick")
        registry.launch("pick", request)
        // Two results arrive for one launch: the first reaches the callback, and the second is
        // kept in pendingResults.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent("picked"))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent("again"))
        assertEquals("picked", (results.single() as Instrumentation.ActivityResult).resultData.action)
        assertEquals("again", (registry.pendingResults["pick"] as Instrumentation.ActivityResult).resultData.action)

        // A launch whose result is already known stores that result without starting anything,
        // once the looper runs.
        registry.launch("known", request, ResultHolder("at launch"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("at launch", registry.storedResults["known"])

        registry.register("send") { results.add(it) }
        // Forcing the intent sender to throw turns the launch into a RESULT_CANCELED result that
        // carries the SendIntentException.
        shadowOf(activity).setThrowIntentSenderException(true)
        registry.launch("send", android.app.PendingIntent.getActivity(activity, 0, request, android.app.PendingIntent.FLAG_IMMUTABLE).intentSender)
        shadowOf(Looper.getMainLooper()).idle()
        val cancel = results.last() as Instrumentation.ActivityResult
        assertEquals(Activity.RESULT_CANCELED, cancel.resultCode)
        assertTrue(cancel.resultData.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION") is IntentSender.SendIntentException)
    }

    @Test
    fun viewModelFactoryCarriesTheIntentExtras() {
        // setup() takes the activity through create, start and resume, and the extra k=v must
        // reach the view model's handle.
        val withExtras = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("k", "v")).setup().get()
        assertEquals("v", withExtras.viewModelFactory.value.create(ExtrasViewModel::class.java).handle.get<String>("k"))
    }
}
