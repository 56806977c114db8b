// Stand-in for the Huawei push SDK's HmsInstanceId: getToken issues a generated token, kept in the app's
// SharedPreferences and handed to the task's success listener, until deleteToken forgets it; deleteToken
// fails without an appId.
package com.huawei.hms.push

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE)

    fun interface OnSuccessListener {
        fun onSuccess(result: String)
    }

    class TokenTask(private val token: String) {
        fun addOnSuccessListener(listener: OnSuccessListener): TokenTask = apply { listener.onSuccess(token) }
    }

    /**
     * Real HMS getToken returns a String; this stub returns a task.
     */
    fun getToken(appId: String, scope: String): TokenTask {
        val token = prefs.getString(scope, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(scope, it).apply() }
        return TokenTask(token)
    }

    fun deleteToken(appId: String, scope: String) {
        require(appId.isNotEmpty()) { "deleteToken needs the appId" }
        prefs.edit().remove(scope).apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HmsInstanceId(context)
    }
}
