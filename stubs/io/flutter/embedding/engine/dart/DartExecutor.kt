// Stand-in for the Flutter engine's DartExecutor: it holds the messenger that the Dart side talks through.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
