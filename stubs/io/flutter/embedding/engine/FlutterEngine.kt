// Stand-in for the Flutter engine itself: no Dart code runs, only its executor's messenger is kept.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
