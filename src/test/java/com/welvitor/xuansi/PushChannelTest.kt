package com.welvitor.xuansi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PushChannelTest {
    private fun device(manufacturer: String, brand: String, model: String = "") {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
    }

    @Test
    fun getVendorNamesTheDevicesPushChannel() {
        val dart = DartSide()
        val cases = listOf(
            Triple("HUAWEI", "HUAWEI", "huawei"),
            Triple("OPPO", "OPPO", "oppo"),
            Triple("OnePlus", "OnePlus", "oppo"),
            Triple("realme", "realme", "oppo"),
            Triple("vivo", "vivo", "vivo"),
            Triple("iQOO", "iQOO", "vivo"),
            Triple("Google", "google", ""),
        )
        for ((manufacturer, brand, vendor) in cases) {
            device(manufacturer, brand)
            assertEquals("$manufacturer/$brand", vendor, dart.call("getVendor"))
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide().call("getBadgeCount"))
    }
}
