// Stand-in for the OPPO (HeyTap) push SDK's HeytapPushManager: register issues a generated register ID,
// kept in the app's SharedPreferences, which getRegisterID answers until unRegister forgets it.
package com.heytap.msp.push

import android.content.Context
import java.util.UUID

object HeytapPushManager {
    private fun prefs(context: Context) = context.getSharedPreferences("heytap_push", Context.MODE_PRIVATE)

    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String) {
        // Key and secret are ignored; any values register.
        if (getRegisterID(context) == null) {
            prefs(context).edit().putString("registerId", UUID.randomUUID().toString()).apply()
        }
    }

    @JvmStatic
    fun getRegisterID(context: Context): String? = prefs(context).getString("registerId", null)

    @JvmStatic
    fun unRegister(context: Context) = prefs(context).edit().remove("registerId").apply()
}
