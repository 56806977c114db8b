package com.welvitor.xuansi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/**
 * Starts the app on a device given by -Dmanufacturer, -Dbrand and -Dmodel (an unset one keeps
 * Robolectric's default) and calls the push channel's four methods as the Dart side would.
 */
@RunWith(RobolectricTestRunner::class)
class PushChannelExample {
    @Test
    fun run() {
        // Set before DartSide starts the app, so the channel sees this device.
        System.getProperty("manufacturer")?.let { ShadowBuild.setManufacturer(it) }
        System.getProperty("brand")?.let { ShadowBuild.setBrand(it) }
        System.getProperty("model")?.let { ShadowBuild.setModel(it) }
        val dart = DartSide()
        // getPushToken runs twice: after registering and after unregistering.
        for (method in listOf("getVendor", "registerToken", "getPushToken", "unregisterToken", "getPushToken")) {
            val answer = dart.call(method)
            // Quotes strings so an empty token stays visible.
            println("$method -> ${if (answer is String) "\"$answer\"" else answer}")
        }
    }
}
