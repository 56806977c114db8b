/*
 * Hosts the Flutter engine and, after the superclass configures it, passes its messenger and this
 * activity to PushChannel.setup.
 */
package com.welvitor.xuansi

import com.welvitor.xuansi.push.PushChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        PushChannel.setup(flutterEngine.dartExecutor.binaryMessenger, this)
    }
}
