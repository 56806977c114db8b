package com.welvitor.xuansi

import com.welvitor.xuansi.push.PushChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** Plays the Dart side: starts MainActivity as the app starts, then calls methods on the push channel. */
class DartSide {
    /**
     * setup() runs onCreate, which configures the engine and so wires the push channel.
     */
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .flutterEngine.dartExecutor.binaryMessenger

    /** The channel's answer to [method], or [NOT_IMPLEMENTED]. */
    fun call(method: String): Any? {
        var answer: Any? = null
        messenger.send(PushChannel.CHANNEL_NAME, MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        // Set within send; null means success(null) or no answer at all.
        return answer
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
