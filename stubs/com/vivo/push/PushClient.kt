// Stand-in for the vivo push SDK's PushClient: initialize issues a generated regId, kept in the app's
// SharedPreferences, which getRegId answers until unRegister forgets it.
package com.vivo.push

import android.content.Context
import java.util.UUID

class PushClient private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE)

    fun initialize() {
        if (getRegId() == null) prefs.edit().putString("regId", UUID.randomUUID().toString()).apply()
    }

    fun getRegId(): String? = prefs.getString("regId", null)

    fun unRegister() = prefs.edit().remove("regId").apply()

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PushClient(context)
    }
}
