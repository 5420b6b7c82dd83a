package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.service.ITapAutoService
import java.util.ServiceLoader

/** Holds the TapTap client and starts every registered ITapAutoService. */
object TapTapKit {
    private const val TAG = "TapTapKit"

    /**
     * The setting that points every TapTap host (SDK services and the pay API) at another server,
     * for example "http://127.0.0.1:8080": the system property "taptap.base.url". Unset, the real
     * hosts are used.
     */
    @JvmStatic
    val baseUrl: String?
        get() = System.getProperty("taptap.base.url")?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** The scheme of the SDK's hosts: https, or the base URL setting's. */
    @JvmStatic
    fun scheme(): String = baseUrl?.substringBefore("://") ?: "https"

    /** A host of the SDK, or the base URL setting's host and port in its place. */
    @JvmStatic
    fun authority(host: String): String = baseUrl?.substringAfter("://")?.substringBefore('/') ?: host

    lateinit var context: Context
        private set

    @JvmName("obtainContext")
    fun getContext(): Context = context

    var clientId: String = ""
        private set

    var clientToken: String = ""
        private set

    var regionType: Int = 0
        private set

    fun initializeClient(context: Context, baseOptions: TapTapSdkBaseOptions, vararg options: ITapTapOptions) {
        this.context = context.applicationContext
        clientId = baseOptions.clientId
        clientToken = baseOptions.clientToken
        regionType = baseOptions.regionType
        for (service in ServiceLoader.load(ITapAutoService::class.java)) {
            try {
                service.init(this.context, baseOptions, options.firstOrNull { it.moduleName == service.moduleName })
            } catch (e: Exception) {
                TapLogger.loge(TAG, "init ${service.moduleName} failed", e)
            }
        }
    }
}
