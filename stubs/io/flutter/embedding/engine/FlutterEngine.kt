// Stand-in for the Flutter engine, which no registry here serves: it holds the messenger that
// channels are made on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * This needs no Context, while Flutter's constructors all take one.
 */
class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}
