/*
 * Holds the SDK's process-wide state (application context, options and an initialized flag) and
 * runs the one-time setup. initialize stores the context and options, checks the credentials, and
 * configures logging and the identifier certificate. It then starts the kit client, the event
 * logger and the gatekeeper, and registers a gid callback before tracking a device login and
 * flushing events. Gatekeeper switches reach the event logger and the heartbeat service twice:
 * once from the values available right away, and again after the remote query returns.
 */
package com.taptap.sdk.core.internal

import android.content.Context
import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.core.internal.event.TapEventLogger
import com.taptap.sdk.core.internal.event.TapPredefinedEvents
import com.taptap.sdk.core.internal.uitl.TapOpenlogHelper
import com.taptap.sdk.gid.TapTapGid
import com.taptap.sdk.gid.internal.IGidDataUpdateCallback
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.TapTapServices
import java.util.concurrent.atomic.AtomicBoolean

object TapTapSdkInner {
    private const val TAG = "TapTapSdkInner"

    /**
     * Null until initialize runs; it holds the application-level context, not the context the
     * caller passed in.
     */
    private var appContext: Context? = null
        get() = field

    private var sdkOptionsStore: TapTapSdkOptions? = null

    private val initialized = AtomicBoolean(false)

    @get:JvmStatic
    val applicationContext: Context
        @Throws(TapSdkNotInitializedException::class)
        get() {
            // Throws instead of returning null, so any read before initialize fails with
            // TapSdkNotInitializedException.
            return appContext
                ?: throw TapSdkNotInitializedException("The SDK has not been initialized, make sure to call TapTapSdk.Init() first.")
        }

    @get:JvmStatic
    val sdkOptions: TapTapSdkOptions
        @Throws(TapSdkNotInitializedException::class)
        get() {
            return sdkOptionsStore
                ?: throw TapSdkNotInitializedException("The SDK has not been initialized, make sure to call TapTapSdk.Init() first.")

        }

    /**
     * Internal counterpart of sdkOptions that reports a missing value with
     * UninitializedPropertyAccessException rather than the SDK's own exception.
     */
    internal var sdkOptionsInternal: TapTapSdkOptions
        get() = sdkOptionsStore ?: throw UninitializedPropertyAccessException("sdkOptions")
        set(value) {
            sdkOptionsStore = value
        }

    @Synchronized
    @JvmStatic
    fun initialize(
        applicationContext: Context,
        sdkOptions: TapTapSdkOptions,
        vararg options: ITapTapOptions
    ) {
        // The flag is only set at the very end, so a call that threw part way through can be
        // retried. @Synchronized keeps concurrent callers from running setup twice.
        if (initialized.get()) return
        TapLogger.logi(
            "TapTapSdk",
            """
            initialize start
            TapTapSdkOptions = $sdkOptions
        """.trimIndent()
        )
        // Context and options are stored before the clientId and clientToken checks. If a check
        // throws, applicationContext and sdkOptions stay readable while isInitialized stays false.
        appContext = applicationContext.applicationContext
        sdkOptionsInternal = sdkOptions
        if (sdkOptions.clientId.isEmpty()) throw TapSdkException("A valid TapTap clientId must be not null or empty in init")
        if (sdkOptions.clientToken.isEmpty()) throw TapSdkException("A valid TapTap clientToken must be not null or empty in init")
        TapLogger.enableLog = sdkOptions.enableLog
        TapIdentifierUtil.oaidCertString = sdkOptions.oaidCert
        val baseOptions = TapTapSdkBaseOptions(
            sdkOptions.clientId,
            sdkOptions.clientToken,
            sdkOptions.region,
        )
        TapTapKit.initializeClient(applicationContext, baseOptions, *options)
        TapEventLogger.initialize(TapTapSdkInner.applicationContext)
        TapGatekeeperManager.initialize(TapTapSdkInner.applicationContext)
        // Applies whatever switch values the gatekeeper has right after its initialize; the
        // queryGatekeeper callback below applies them again once the remote result arrives.
        TapEventLogger.setAutoEventEnable(TapGatekeeperManager.isAutoEventEnable())
        // The heartbeat service is optional, and the safe call skips it when find returns null.
        TapTapServices.find("TapTapHeartbeat")?.execute(
            TapTapSdkInner.applicationContext,
            "enable",
            mapOf("enable" to TapGatekeeperManager.isHeartbeatEnable())
        )
        TapGatekeeperManager.queryGatekeeper {
            TapEventLogger.setAutoEventEnable(TapGatekeeperManager.isAutoEventEnable())
            TapTapServices.find("TapTapHeartbeat")?.execute(
                TapTapSdkInner.applicationContext,
                "enable",
                mapOf("enable" to TapGatekeeperManager.isHeartbeatEnable())
            )
        };
        TapTapGid.registerGidUpdateCallback(
            object : IGidDataUpdateCallback {
                // Scoped to this callback object: the first update is reported as event__init_gid
                // and every later one as event__refresh_gid.
                private val gidInitialized = AtomicBoolean(false)
                override fun onGidUpdated(gid: String?) {
                    if (gidInitialized.compareAndSet(false, true)) {
                        TapOpenlogHelper.reportTechnicalLog("event__init_gid") {
                            // A null gid is reported and forwarded as an empty string rather than
                            // being dropped.
                            mapOf("gid" to (gid ?: ""))
                        }
                    } else {
                        TapOpenlogHelper.reportTechnicalLog("event__refresh_gid") {
                            mapOf("gid" to (gid ?: ""))
                        }
                    }
                    TapTapServices.find("TapTapHeartbeat")?.execute(
                        TapTapSdkInner.applicationContext,
                        "setGid",
                        mapOf("gid" to (gid ?: ""))
                    )
                }
            }
        )
        TapTapGid.fetchRemoteGidIfNotFetched()
        TapPredefinedEvents.trackDeviceLogin(sdkOptions.properties)
        TapEventLogger.flush()
        // Set only after every step above has returned without throwing, so validateInitialized
        // rejects callers until setup fully completes.
        initialized.set(true)
        TapLogger.logw(msg = "TapTapSdk Initialize Success")
    }

    @Keep
    @JvmStatic
    @Suppress("unused")
    fun isInitialized(): Boolean {
        return initialized.get()
    }

    @Throws(TapSdkNotInitializedException::class)
    internal fun validateInitialized() {
        if (isInitialized().not()) {
            throw TapSdkNotInitializedException("The TapTapSdk has not been initialized successfully, Please call TapTapSdk.init to initialize and then call")
        }
    }

    @Throws(TapSdkException::class)
    internal fun validateUserId() {
        // The comparison with true treats both a null user id and an empty one as not set.
        if (TapEventLogger.getUserId()?.isNotEmpty() != true) {
            throw TapSdkException("TapTapEvent setUser method not called, please call setUser method first")
        }
    }
}
