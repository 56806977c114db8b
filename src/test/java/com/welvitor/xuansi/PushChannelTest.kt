/*
 * Checks the push channel by faking the device's manufacturer, brand and model with ShadowBuild
 * and then calling methods through DartSide, as the Dart side would. Each test starts MainActivity
 * once and changes the device between calls on the same channel, so whatever the channel cached
 * from one vendor is still there when the next vendor's calls run. Expected tokens are read back
 * from the vendor SDK classes through sdkToken.
 */
package com.welvitor.xuansi

import com.heytap.msp.push.HeytapPushManager
import com.huawei.hms.push.HmsInstanceId
import com.vivo.push.PushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PushChannelTest {
    /**
     * Every call sets all three fields, and model defaults to "", so nothing from an earlier case
     * carries over.
     */
    private fun device(manufacturer: String, brand: String, model: String = "") {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
    }

    private class Vendor(val manufacturer: String, val model: String, val appId: String, val cachedAppId: String) {
        /**
         * For example, HUAWEI with ALN-AL00 gives "huawei ALN-AL00".
         */
        val deviceName get() = "${manufacturer.lowercase()} $model"
    }

    // OPPO's appId is its app key, and PushChannel caches no appId for it.
    private val vendors = listOf(
        Vendor("HUAWEI", "ALN-AL00", "huawei-app-id", "huawei-app-id"),
        Vendor("OPPO", "PEGM00", "oppo-app-key", ""),
        Vendor("vivo", "V2049A", "vivo-app-id", "vivo-app-id"),
    )

    private val app get() = RuntimeEnvironment.getApplication()

    /** The token that the vendor's SDK holds now. */
    private fun sdkToken(vendor: Vendor): String? = when (vendor.manufacturer) {
        "HUAWEI" -> {
            var token: String? = null
            // addOnSuccessListener calls the listener before it returns, so token is already set
            // when it is returned.
            HmsInstanceId.getInstance(app).getToken(vendor.appId, "HCM").addOnSuccessListener { token = it }
            token
        }
        "OPPO" -> HeytapPushManager.getRegisterID(app)
        else -> PushClient.getInstance(app).getRegId()
    }

    private fun emptyAnswer(deviceName: String) = mapOf("token" to "", "appId" to "", "sid" to "", "deviceName" to deviceName)

    /**
     * The brand is set to the manufacturer, and the model is set so that the answer's deviceName
     * can match Vendor.deviceName.
     */
    private fun DartSide.registerOn(vendor: Vendor): Map<*, *> {
        device(vendor.manufacturer, vendor.manufacturer, vendor.model)
        return call("registerToken") as Map<*, *>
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
            // The message names the failing case. OnePlus and realme map to oppo, iQOO maps to
            // vivo, and Google maps to "".
            assertEquals("$manufacturer/$brand", vendor, dart.call("getVendor"))
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide().call("getBadgeCount"))
    }

    @Test
    fun registerTokenAnswersTheVendorsTokenAppIdAndDeviceName() {
        val dart = DartSide()
        for (vendor in vendors) {
            val answer = dart.registerOn(vendor)
            // The sid is expected to be "" for every vendor.
            assertEquals(mapOf("token" to sdkToken(vendor), "appId" to vendor.appId, "sid" to "", "deviceName" to vendor.deviceName), answer)
        }
    }

    @Test
    fun getPushTokenAnswersTheCachedToken() {
        val dart = DartSide()
        for (vendor in vendors) {
            val token = dart.registerOn(vendor)["token"]
            // getPushToken answers only the token and the appId. For OPPO the appId is "", because
            // no appId is cached for it.
            assertEquals(mapOf("token" to token, "appId" to vendor.cachedAppId), dart.call("getPushToken"))
        }
    }

    @Test
    fun unregisterTokenMakesTheVendorForgetItsTokenAndEmptiesTheCache() {
        val dart = DartSide()
        // A Huawei token whose callback never reached the cache is deleted under the manifest's appId.
        device("HUAWEI", "HUAWEI")
        // Calling sdkToken makes the SDK issue a token before any registerToken call. A different
        // token afterwards shows that the first one was removed.
        val issued = sdkToken(vendors[0])
        assertNull(dart.call("unregisterToken"))
        assertNotEquals(issued, sdkToken(vendors[0]))

        for (vendor in vendors) {
            val token = dart.registerOn(vendor)["token"]
            assertNull(dart.call("unregisterToken"))
            assertEquals(mapOf("token" to "", "appId" to ""), dart.call("getPushToken"))
            // A new token proves the SDK forgot the old one; if it still held it, it would hand
            // back the same one.
            assertNotEquals(token, dart.registerOn(vendor)["token"])
        }
    }

    @Test
    fun deviceOfNoVendorGetsAnEmptyAnswer() {
        val dart = DartSide()
        device("Google", "google", "Pixel 8")
        assertEquals(emptyAnswer("google Pixel 8"), dart.call("registerToken"))
    }

    @Test
    fun missingMetaDataGivesAnEmptyAnswerAndNoToken() {
        val dart = DartSide()
        // This edits the metaData of the package info that Robolectric's package manager serves,
        // so later reads through it see these changes.
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        meta.putInt("com.huawei.hms.client.appid", 10086) // a numeric appId counts as missing
        meta.remove("OPPO_PUSH_APP_SECRET")
        meta.remove("VIVO_PUSH_APP_KEY")
        for (vendor in vendors) {
            assertEquals(emptyAnswer(vendor.deviceName), dart.registerOn(vendor))
            assertEquals(mapOf("token" to "", "appId" to ""), dart.call("getPushToken"))
        }

        // This key is set only after the numeric com.huawei.hms.client.appid has been rejected,
        // and the Huawei answer is expected to take its appId from it.
        meta.putString("HUAWEI_PUSH_APPID", "huawei-fallback-id")
        assertEquals("huawei-fallback-id", dart.registerOn(vendors[0])["appId"])
    }
}
