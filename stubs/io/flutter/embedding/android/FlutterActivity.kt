// Stand-in for the Flutter engine, which no registry here serves: the activity that makes an
// engine when it is created and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.os.Bundle
import host.HostActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : HostActivity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * This is empty here, while Flutter's own registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
