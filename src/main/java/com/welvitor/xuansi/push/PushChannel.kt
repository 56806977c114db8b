/*
 * Gives Flutter the device's vendor push token through a MethodChannel, choosing Huawei, OPPO or
 * vivo from Build manufacturer and brand. registerToken reads vendor credentials from manifest
 * meta-data, starts the vendor SDK purely by reflection, then reads a token synchronously or falls
 * back to the cached one. Tokens and app ids are cached in SharedPreferences under keys suffixed
 * with the vendor name. The Huawei success callback, vivo init and the OPPO sync read write that
 * cache, and unregisterToken clears it. Vendor SDK failures are logged instead of being sent to
 * Flutter as errors.
 */
package com.welvitor.xuansi.push

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy

/**
 * 推送通道（Platform Channel）。
 *
 * Flutter 端通过 `com.welvitor.xuansi/push_channel` 调以下 4 个方法：
 *  - registerToken
 *  - unregisterToken
 *  - getPushToken
 *  - getVendor
 *
 * registerToken 返回：
 * ```
 * { "token": String, "appId": String, "sid": String, "deviceName": String }
 * ```
 *
 * 厂商 SDK 全部走反射调用，token 拿不到只 Log，不抛。
 * SharedPreferences 文件名固定 `xuansi_push`。
 */
class PushChannel private constructor(
    private val context: Context,
    private val channel: MethodChannel,
) {
    /**
     * Shared cache for every method here; keys take the form push_token_<vendor>,
     * push_app_id_<vendor> and push_sid_<vendor>. An unsupported vendor gives keys with an empty
     * suffix, such as "push_token_".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "PushChannel"
        private const val PREFS_NAME = "xuansi_push"
        const val CHANNEL_NAME = "com.welvitor.xuansi/push_channel"

        // One instance serves every call on the channel. It holds the application context, so the
        // cached Context outlives any Activity.
        fun setup(messenger: BinaryMessenger, context: Context) {
            val channel = MethodChannel(messenger, CHANNEL_NAME)
            val instance = PushChannel(context.applicationContext, channel)
            // unregisterToken takes the Result and replies itself with success(null). The other
            // three methods return a value that is passed straight to result.success.
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "registerToken" -> result.success(instance.registerToken())
                    "unregisterToken" -> instance.unregisterToken(result)
                    "getPushToken" -> result.success(instance.getPushToken())
                    "getVendor" -> result.success(instance.detectVendor())
                    else -> result.notImplemented()
                }
            }
        }
    }

    // ---------- 通用工具 ----------

    /** 厂商名（小写，null-safe）。 */
    private fun manufacturer(): String = (Build.MANUFACTURER ?: "").lowercase()

    /**
     * Brand is checked next to manufacturer because sub-brands such as oneplus, realme and iqoo
     * appear only in the brand.
     */
    private fun brand(): String = (Build.BRAND ?: "").lowercase()

    /** 识别当前设备的厂商渠道。 */
    fun detectVendor(): String {
        val m = manufacturer()
        val b = brand()
        // Order matters: huawei is tested first, then oppo, then vivo. Example: a device with
        // brand "OnePlus" lowercases to "oneplus" and maps to "oppo". The empty string marks an
        // unsupported device and becomes the cache-key suffix.
        return when {
            m.contains("huawei") || b.contains("huawei") -> "huawei"
            m.contains("oppo") || b.contains("oppo") || b.contains("oneplus") || b.contains("realme") -> "oppo"
            m.contains("vivo") || b.contains("vivo") || b.contains("iqoo") -> "vivo"
            else -> ""
        }
    }

    /** 读 ApplicationInfo.meta-data；读取失败返回 null。 */
    private fun metaData(): Bundle? {
        // Any lookup failure gives null, and metaString turns null into empty strings. Missing
        // meta-data therefore looks the same as an empty credential.
        return try {
            context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            ).metaData
        } catch (e: Exception) {
            null
        }
    }

    private fun metaString(meta: Bundle?, key: String): String {
        // Only String values count. A meta-data entry stored as any other type, such as an
        // Integer, yields "" here.
        return (meta?.get(key) as? String) ?: ""
    }

    // ---------- 4 个方法 ----------

    /** 读 SP 里上次缓存的 token / appId。 */
    private fun getPushToken(): Map<String, String> {
        // Reads only the cache and never calls a vendor SDK, so it returns whatever the last
        // callback or sync read stored, or empty strings.
        val vendor = detectVendor()
        return mapOf(
            "token" to (prefs.getString("push_token_$vendor", "") ?: ""),
            "appId" to (prefs.getString("push_app_id_$vendor", "") ?: ""),
        )
    }

    /**
     * 注册 token：初始化厂商 SDK（反射），尽量同步拿 token；
     * 拿不到不抛错。返回值里 token / appId / deviceName 尽量填满。
     */
    private fun registerToken(): Map<String, Any> {
        val vendor = detectVendor()
        // Example: manufacturer "Xiaomi" and model "M2012" give "xiaomi M2012". With a null model,
        // trim drops the trailing space.
        val deviceName = "${manufacturer()} ${Build.MODEL ?: ""}".trim()
        // Unsupported devices get empty token, appId and sid, but still report deviceName.
        if (vendor.isEmpty()) {
            return mapOf(
                "token" to "",
                "appId" to "",
                "sid" to "",
                "deviceName" to deviceName,
            )
        }

        val meta = metaData()
        var nativeAppId = ""
        var nativeAppKey = ""
        // Each vendor reads its own meta-data keys. Huawei tries a second key when the first is
        // empty, while OPPO puts its app key into nativeAppId and its secret into nativeAppKey.
        when (vendor) {
            "huawei" -> {
                nativeAppId = metaString(meta, "com.huawei.hms.client.appid")
                    .ifEmpty { metaString(meta, "HUAWEI_PUSH_APPID") }
            }
            "oppo" -> {
                nativeAppId = metaString(meta, "OPPO_PUSH_APP_KEY")
                nativeAppKey = metaString(meta, "OPPO_PUSH_APP_SECRET")
            }
            "vivo" -> {
                nativeAppId = metaString(meta, "VIVO_PUSH_APP_ID")
                nativeAppKey = metaString(meta, "VIVO_PUSH_APP_KEY")
            }
        }

        // Huawei needs only an app id; OPPO and vivo also need the second credential, or the SDK
        // is never started.
        if (nativeAppId.isEmpty() || (vendor != "huawei" && nativeAppKey.isEmpty())) {
            return mapOf(
                "token" to "",
                "appId" to "",
                "sid" to "",
                "deviceName" to deviceName,
            )
        }

        // A failed init is only logged, and trySyncToken still runs so a previously cached token
        // can be returned.
        try {
            when (vendor) {
                "huawei" -> initHuawei(nativeAppId)
                "oppo" -> initOppo(nativeAppId, nativeAppKey)
                "vivo" -> initVivo(nativeAppId, nativeAppKey)
            }
        } catch (e: Exception) {
            Log.w(TAG, "厂商 SDK 初始化失败 vendor=$vendor", e)
        }

        // For Huawei, trySyncToken has no sync branch and returns the cached value. The token
        // requested just now arrives later through the listener, so the first call on a fresh
        // install can return "".
        val token = trySyncToken(vendor)
        // sid is always empty in this response.
        return mapOf(
            "token" to token,
            "appId" to nativeAppId,
            "sid" to "",
            "deviceName" to deviceName,
        )
    }

    /**
     * Asks the vendor SDK to drop the token, then clears the cache even when that call failed, and
     * always replies success(null).
     */
    private fun unregisterToken(result: MethodChannel.Result) {
        val vendor = detectVendor()
        try {
            when (vendor) {
                "huawei" -> {
                    // The appId used for deletion is the one cached by the last successful Huawei
                    // callback. If no callback ever ran, the manifest's appId is used, as in
                    // registerToken.
                    val meta = metaData()
                    // Uses the cached Huawei app id first, then the same two manifest keys that
                    // registerToken uses.
                    val appId = (prefs.getString("push_app_id_huawei", "") ?: "")
                        .ifEmpty { metaString(meta, "com.huawei.hms.client.appid") }
                        .ifEmpty { metaString(meta, "HUAWEI_PUSH_APPID") }
                    huaweiDeleteToken(appId)
                }
                "oppo" -> invokeStatic("com.heytap.msp.push.HeytapPushManager", "unRegister", context)
                "vivo" -> {
                    val vivoClient = invokeStatic("com.vivo.push.PushClient", "getInstance", context)
                    vivoClient?.let { it.javaClass.getMethod("unRegister").invoke(it) }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "厂商 token 注销失败 vendor=$vendor", e)
        }

        // push_sid_<vendor> is removed along with the other two keys, though nothing in this class
        // writes it.
        val keysToClear = listOf(
            "push_token_$vendor",
            "push_app_id_$vendor",
            "push_sid_$vendor",
        )
        val editor = prefs.edit()
        keysToClear.forEach { editor.remove(it) }
        // apply writes to disk asynchronously, so result.success can be sent before the removal is
        // persisted.
        editor.apply()

        result.success(null)
    }

    // ---------- 厂商 SDK 初始化（反射）----------

    private fun initHuawei(appId: String) {
        // Class.forName throws if the HMS SDK is absent; registerToken catches and logs it.
        val cls = Class.forName("com.huawei.hms.push.HmsInstanceId")
        val getInstance = cls.getMethod("getInstance", Context::class.java)
        val instance = getInstance.invoke(null, context)

        val getToken = instance.javaClass.getMethod(
            "getToken", String::class.java, String::class.java
        )
        // A null task means no listener is attached and nothing is cached by this call.
        val task = getToken.invoke(instance, appId, "HCM") ?: return

        // Runs whenever the SDK reports success, caching the token together with the app id used
        // for it, which unregisterToken later reads.
        addTaskListener(task) { tokenObj ->
            val token = tokenObj?.toString() ?: ""
            prefs.edit()
                .putString("push_token_huawei", token)
                .putString("push_app_id_huawei", appId)
                .apply()
        }
    }

    private fun huaweiDeleteToken(appId: String) {
        val cls = Class.forName("com.huawei.hms.push.HmsInstanceId")
        val getInstance = cls.getMethod("getInstance", Context::class.java)
        val instance = getInstance.invoke(null, context)
        val deleteToken = instance.javaClass.getMethod(
            "deleteToken", String::class.java, String::class.java
        )
        deleteToken.invoke(instance, appId, "HCM")
    }

    /**
     * Arguments reach the SDK in the order context, app key, secret.
     */
    private fun initOppo(appKey: String, appSecret: String) {
        invokeStatic(
            "com.heytap.msp.push.HeytapPushManager",
            "register",
            context, appKey, appSecret
        )
    }

    private fun initVivo(appId: String, appKey: String) {
        val client = invokeStatic("com.vivo.push.PushClient", "getInstance", context)

        // initialize runs before getRegId; the id is cached only when non-empty, so an id not yet
        // assigned leaves the cache untouched.
        client?.javaClass?.getMethod("initialize")?.invoke(client)

        val regId = client?.javaClass?.getMethod("getRegId")?.invoke(client)?.toString() ?: ""
        if (regId.isNotEmpty()) {
            prefs.edit()
                .putString("push_token_vivo", regId)
                .putString("push_app_id_vivo", appId)
                .apply()
        }
    }

    /**
     * 尝试同步拿一次 token（OPPO / vivo 的同步 API）；拿不到则从 SP 返缓存值。
     */
    private fun trySyncToken(vendor: String): String {
        return try {
            // OPPO's sync id is cached when non-empty. vivo's is not cached here, because initVivo
            // already cached it during registration.
            when (vendor) {
                "oppo" -> {
                    val token = invokeStatic(
                        "com.heytap.msp.push.HeytapPushManager",
                        "getRegisterID",
                        context
                    )?.toString() ?: ""
                    if (token.isNotEmpty()) {
                        prefs.edit().putString("push_token_oppo", token).apply()
                    }
                    token
                }
                "vivo" -> {
                    val client = invokeStatic("com.vivo.push.PushClient", "getInstance", context)
                    client?.javaClass?.getMethod("getRegId")?.invoke(client)?.toString() ?: ""
                }
                else -> ""
            }.ifEmpty {
                prefs.getString("push_token_$vendor", "") ?: ""
            }
        } catch (e: Exception) {
            // Reflection errors such as a missing SDK class also fall back to the cache.
            prefs.getString("push_token_$vendor", "") ?: ""
        }
    }

    // ---------- 反射辅助 ----------

    /**
     * 反射调用类的 static 方法，找不到方法返 null。
     *
     * 先按实参的运行时类型找方法，找不到再按方法名 + 参数个数匹配。
     */
    private fun invokeStatic(
        className: String,
        methodName: String,
        vararg args: Any?,
    ): Any? {
        val cls = Class.forName(className)
        // A null argument maps to Object. Exact lookup often fails anyway: a Context argument's
        // runtime class is a subclass, not Context, so the name and arity fallback in findMethod
        // is what usually matches.
        val argTypes = args.map { it?.javaClass ?: Any::class.java }.toTypedArray<Class<*>>()
        // A missing method returns null rather than throwing, so callers treat "not found" like a
        // null return value.
        val method = findMethod(cls, methodName, argTypes) ?: return null
        return method.invoke(null, *args)
    }

    private fun findMethod(cls: Class<*>, name: String, argTypes: Array<Class<*>>) =
        try {
            cls.getMethod(name, *argTypes)
        } catch (e: NoSuchMethodException) {
            // Ignores parameter types and takes the first public method, in cls.methods order,
            // with the same name and argument count.
            cls.methods.firstOrNull { it.name == name && it.parameterCount == argTypes.size }
        }

    /**
     * 给厂商 SDK 返回的 task 加 OnSuccess 监听。
     *
     * 用 Java 动态代理实现 listener 接口；listener 参数类型不是 interface 时跳过。
     * 只有 onSuccess 回调会把结果交给 [onSuccess]。
     */
    private fun addTaskListener(task: Any, onSuccess: (Any?) -> Unit) {
        val taskClass = task.javaClass
        // 约定俗成的 success / failure listener 方法名
        val listenerMethodNames = listOf("addOnSuccessListener", "addOnFailureListener")
        for (methodName in listenerMethodNames) {
            try {
                // Only single-argument listener methods are used; a task lacking one of the names
                // is skipped for that name.
                val method = taskClass.methods.firstOrNull {
                    it.name == methodName && it.parameterCount == 1
                } ?: continue
                val listenerClass = method.parameterTypes[0]
                // java.lang.reflect.Proxy can implement only interfaces, so abstract-class
                // listener types are skipped.
                if (!listenerClass.isInterface) continue
                // Each call on the proxy is routed by method name. onSuccess forwards its first
                // argument (null if none) and returns Unit; every other method returns null and
                // does nothing.
                val proxy = Proxy.newProxyInstance(
                    listenerClass.classLoader,
                    arrayOf(listenerClass),
                ) { _, m, args ->
                    if (m.name == "onSuccess") {
                        onSuccess(args?.firstOrNull())
                        Unit
                    } else {
                        null  // onFailure 等其他回调不处理
                    }
                }
                // Each listener is attached in its own try, so a failure on the success listener
                // does not stop the failure listener from being attached.
                method.invoke(task, proxy)
            } catch (e: Exception) {
                Log.w(TAG, "添加厂商 token 回调失败 $methodName", e)
            }
        }
    }
}
