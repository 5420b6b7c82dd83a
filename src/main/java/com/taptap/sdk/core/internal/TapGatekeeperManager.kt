/*
 * Holds the server-controlled switch set that gates automatic events and heartbeats. It keeps the
 * set in memory, persists it as JSON in private SharedPreferences and refreshes it from the
 * gatekeeper endpoint. initialize must run first: it opens the preferences and loads the cached
 * value, and every cache read or write checks the flag it sets. queryGatekeeper posts the package
 * name and signature with exponential back-off. A decoded response or an invalid_client error
 * replaces the in-memory value, writes it to the cache and runs the caller's callback, while other
 * errors are only logged and leave the callback unrun.
 */
package com.taptap.sdk.core.internal

import android.content.Context
import android.content.SharedPreferences

import com.taptap.sdk.core.internal.bean.TapGatekeeper
import com.taptap.sdk.core.internal.bean.TapGatekeeperCheck
import com.taptap.sdk.core.internal.bean.TapGatekeeperSwitch
import com.taptap.sdk.core.internal.event.putProperty
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.net.TapSdkHttp
import com.taptap.sdk.kit.internal.net.backoff.TapBackOff
import com.taptap.sdk.kit.internal.utils.TapSignKit

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

/**
 * Gatekeeper管理类
 *
 * 拉取服务端的Gatekeeper配置
 * 获取一些开关的状态
 */
internal object TapGatekeeperManager {
    /**
     * Fallback used before initialization, when the cache is empty or cannot be decoded, and when
     * the server returns no data; it enables both switches.
     */
    private var defaultGatekeeper = TapGatekeeper(
        TapGatekeeperCheck(true),
        TapGatekeeperSwitch(true, true)
    )

    /**
     * Read by the two switch queries; replaced by the cache load, by a successful query or by an
     * invalid_client error.
     */
    private var tapGatekeeper: TapGatekeeper = defaultGatekeeper

    /**
     * Comparing with true makes a missing switch object or a null flag read as disabled.
     */
    fun isAutoEventEnable() = tapGatekeeper.switch?.autoEvent == true

    fun isHeartbeatEnable() = tapGatekeeper.switch?.heartbeat == true


    private const val TAG = "TapGatekeeperManager"

    // key
    private const val KEY_GATEKEEPER = "key_gatekeeper"


    // url
    private const val URL_GATEKEEPER = "sdk-core/v1/gatekeeper"

    // host
    private const val HOST_RND_CN = "staging-mainland.example"
    private const val HOST_RND_IO = "staging-global.example"
    private const val HOST_CN = "tapsdk.tapapis.cn"
    private const val HOST_IO = "tapsdk.tapapis.com"
    private const val GATEKEEPER_SP_NAME = "com.taptap.sdk.GATEKEEPER_SETTING"

    /**
     * validateInitialized checks this flag to guard every cache read and write through
     * gatekeeperPref.
     */
    private val isInitialized = AtomicBoolean(false)
    private lateinit var gatekeeperPref: SharedPreferences

    internal fun initialize(context: Context) {
        //保证只初始化一次
        if (!isInitialized.compareAndSet(false, true)) return
        TapLogger.logi("TapTapSdk", "TapGatekeeper initialize start")
        gatekeeperPref = context.getSharedPreferences(GATEKEEPER_SP_NAME, Context.MODE_PRIVATE)
        readGatekeeperFromCache()
        TapLogger.logi("TapTapSdk", "TapGatekeeper initialize end\nGatekeeperCache = $tapGatekeeper")
    }

    // Gatekeeper缓存的配置
    private fun readGatekeeperFromCache() {
        // Sits outside the try block, so calling this before initialize throws instead of being
        // logged.
        validateInitialized()
        try {
            // An absent key reads as an empty string, which falls back to the default without
            // attempting to decode.
            val gatekeeperCacheJson = gatekeeperPref.getString(KEY_GATEKEEPER, "") ?: ""
            val gatekeeperCache = if (gatekeeperCacheJson.isNotEmpty()) {
                TapJson.decodeFromString<TapGatekeeper>(gatekeeperCacheJson) ?: defaultGatekeeper
            } else {
                defaultGatekeeper
            }
            tapGatekeeper = gatekeeperCache
        } catch (t: Throwable) {
            TapLogger.loge(TAG, throwable = t)
        }
    }

    private fun validateInitialized() {
        if (!isInitialized.get()) throw TapSdkNotInitializedException("The TapGatekeeperManager has not been initialized successfully")
    }

    private fun writeGatekeeperToCache() {
        validateInitialized()
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            gatekeeperPref.edit().putString(
                KEY_GATEKEEPER,
                TapJson.encodeToString(tapGatekeeper)
            ).apply()
        } catch (e: Exception) {
            TapLogger.loge(TAG, throwable = e)
        }
    }

    private fun getHost(): String {
        // region 1 is the global (IO) region
        return if (TapTapSdkInner.sdkOptions.region == 1) {
            HOST_IO
        } else {
            HOST_CN
        }
    }

    /**
     *
     * 拉取服务端的Gatekeeper配置
     * 加入重试机制, 退避算法
     */
    fun queryGatekeeper(runnable: () -> Unit) {
        val paramsJson = JSONObject()
        // Identifies the app to the server by platform, package name and signing signature taken
        // from the application context.
        paramsJson.putProperty("platform", "android")
        paramsJson.putProperty("package_name", TapTapSdkInner.applicationContext.packageName)
        paramsJson.putProperty("package_sign", TapSignKit.getSign(TapTapSdkInner.applicationContext))
        TapSdkHttp.post(
            getHost(), URL_GATEKEEPER, paramsJson, Random.nextLong(600L),
            TapBackOff.Exponential(),
            object : TapSdkHttp.HttpCallBack {
                override fun onError(responseError: TapHttpResponseError?, throwable: Throwable?) {
                    // The message is chosen in priority order: a thrown exception's message, then
                    // a local error's description, then the server's msg; each falls back to a
                    // fixed text when that field is null.
                    val message = if (throwable != null) {
                        throwable.message ?: "TapGatekeeperManager unknown error 0x22"
                    } else if (responseError?.error == "error_local") {
                        responseError.description ?: "TapGatekeeperManager unknown error 0x23"
                    } else if (responseError?.error == "invalid_client") {
                        // The no-argument TapGatekeeper replaces the current value and is cached,
                        // so later starts load it instead of the default.
                        tapGatekeeper = TapGatekeeper()
                        writeGatekeeperToCache()
                        TapLogger.logw(
                            "TapTapSdk",
                            "Refreshes the startup status of the module based on the server error[${responseError.description}]\n$tapGatekeeper",
                        )
                        // callback
                        runnable()
                        return
                    } else {
                        responseError?.msg ?: "TapGatekeeperManager unknown error 0x24"
                    }

                    // These error paths neither change tapGatekeeper nor call runnable.
                    TapLogger.logw(message = message)

                }

                override fun onSuccess(data: JsonObject) {
                    try {
                        val gatekeeper = TapJson.decodeFromJsonElement<TapGatekeeper>(data)
                        // A missing or false package check only warns; the decoded switches are
                        // still applied below.
                        if (gatekeeper?.check?.pkg != true) {
                            TapLogger.logw(
                                message = "The package name or signature is incorrect\nPlease check the package name and signature"
                            )
                        }
                        // A null decode result falls back to the default, which is then cached
                        // like any server value.
                        tapGatekeeper = gatekeeper ?: defaultGatekeeper
                        writeGatekeeperToCache()
                        TapLogger.logi(
                            "TapTapSdk",
                            "Refreshes the startup status of the module based on the server configuration\n$tapGatekeeper"
                        )
                        // call back
                        runnable()
                    } catch (e: Exception) {
                        // Any exception in this block is logged at debug level, and runnable is
                        // not called.
                        TapLogger.logd(TAG, e)
                    }
                }
            }
        )
    }
}
