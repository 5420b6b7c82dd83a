/*
 * Drives a native heartbeat library through TapHeartbeatRemote, gated by three flags: initialized,
 * enabled and started. initializeIfNotInitialized copies client settings, builds the heartbeat
 * parameters and loads the native library, and only a successful load sets initialized. Every
 * other entry point returns early until then. enable(true) registers activity lifecycle callbacks
 * and reports app start, after which foreground and background changes are forwarded.
 * enable(false) unregisters them, reports stop and clears started, while login, logout and the
 * parameter setters forward JSON strings whenever initialized, regardless of enabled.
 */
package com.taptap.sdk.heartbeat.internal

import android.content.Context
import com.taptap.sdk.heartbeat.internal.util.TapOpenlogHelper
import com.taptap.sdk.kit.ITapTapOptions
import com.taptap.sdk.kit.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

object TapHeartbeatSdk {

    private const val TAG = "TapHeartbeatSdk"

    /**
     * These are copied from the base options during initialization and stay "" and 0 until then.
     */
    internal var clientId: String = ""
    internal var clientToken: String = ""
    internal var regionType: Int = 0

    private val initialized = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val enabled = AtomicBoolean(false)
    /**
     * Built once at initialization and sent again as a string on every onAppStarted attempt.
     */
    private var heartbeatParams = JSONObject()

    private val activityLifecycleCallbacks =
        object : TapActivityLifecycleTracker.TapActivityLifecycleCallbacks {
            override fun onForeground(context: Context) {
                super.onForeground(context)
                if (!initialized.get() || !enabled.get()) {
                    return
                }
                // If the first onAppStarted did not return 0, started stays false and each
                // foreground event calls onAppStarted again until one returns 0.
                if (!started.get()) {
                    TapLogger.logd(TAG, "onAppStarted")
                    if (TapHeartbeatRemote.onAppStarted(heartbeatParams.toString()) == 0) {
                        started.set(true)
                    }
                } else {
                    TapLogger.logd(TAG, "onForeground")
                }
                // Forwarded on every passing foreground event, including one where the retried
                // onAppStarted did not return 0.
                TapHeartbeatRemote.onForeground()
            }

            override fun onBackground(context: Context) {
                super.onBackground(context)
                if (!initialized.get() || !enabled.get()) {
                    return
                }
                TapLogger.logd(TAG, "onBackground")
                TapHeartbeatRemote.onBackground()
            }
        }

    @Throws(JSONException::class)
    @JvmStatic
    internal fun initializeIfNotInitialized(
        context: Context,
        baseOptions: TapTapSdkBaseOptions,
        options: ITapTapOptions?
    ) {
        // Once initialization has succeeded, later calls are ignored, so options passed afterwards
        // have no effect; after a failed library load, a later call runs every step again.
        if (initialized.get()) {
            return
        }
        TapLogger.logd(TAG, "initialize start")
        clientId = baseOptions.clientId
        clientToken = baseOptions.clientToken
        regionType = baseOptions.regionType
        heartbeatParams = TapHeartbeatParamsHelper.getHeartbeatParams(context)
        TapLogger.logd(TAG, "init heartbeatParams =\n$heartbeatParams")
        // Any Throwable from loading the native library is reported and logged rather than thrown,
        // leaving initialized false so the whole object stays inert.
        try {
            System.loadLibrary("tapsdkcore")
            TapLogger.logd(TAG, "initialize end")
            initialized.set(true)
        } catch (throwable: Throwable) {
            TapOpenlogHelper.reportTechnicalLog(
                "init_throwable",
                mapOf("throwable" to throwable.message.toString())
            )
            TapLogger.loge(
                TAG,
                "initialize failure",
                throwable
            )
        }
    }

    private fun start() {
        if (!initialized.get()) {
            return
        }
        if (!enabled.get()) {
            return
        }
        // If onAppStarted here returns anything but 0, started stays false, and the registered
        // callbacks retry on the next foreground event.
        if (!started.get()) {
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(
                activityLifecycleCallbacks
            )
            if (TapHeartbeatRemote.onAppStarted(heartbeatParams.toString()) == 0) {
                started.set(true)
            }
            TapLogger.logd(
                TAG, "start = " + started.get() +
                        " , heartbeatParams = \n" + heartbeatParams
            )
        }
    }

    private fun stop() {
        if (!initialized.get()) {
            return
        }
        // Unregisters and reports stop even if start never succeeded; clearing started makes a
        // later enable(true) register again and resend app start.
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(
            activityLifecycleCallbacks
        )
        TapHeartbeatRemote.onAppStopped()
        started.set(false)
        TapLogger.logd(TAG, "stop")
    }

    internal fun enable(enable: Boolean) {
        if (!initialized.get()) {
            return
        }
        // Repeated calls with the same value do nothing, so start and stop run only on a change;
        // for example, enable(true) twice registers the callbacks once.
        if (enabled.get() == enable) {
            return
        }
        TapLogger.logd(TAG, "TapHeartbeat enable = $enable")
        enabled.set(enable)
        if (enable) {
            start()
        } else {
            stop()
        }
    }

    /**
     * True only after some onAppStarted call has returned 0 and no stop has followed.
     */
    internal fun isStart(): Boolean {
        if (!initialized.get()) {
            return false
        }
        return started.get()
    }

    internal fun login(openId: String?) {
        if (!initialized.get()) {
            return
        }
        TapLogger.logd(TAG, "login, openId = $openId")
        val loginParams = JSONObject()
        // A null openId is sent as an empty string, giving {"open_id":""}.
        loginParams.put("open_id", openId ?: "")
        TapHeartbeatRemote.onLogin(loginParams.toString())
    }

    internal fun logout() {
        if (!initialized.get()) {
            return
        }
        TapLogger.logd(TAG, "logout")
        TapHeartbeatRemote.onLogout()
    }

    internal fun setExtraParams(extraParams: String) {
        if (!initialized.get()) {
            return
        }
        TapLogger.logd(TAG, "setExtraParams = $extraParams")
        TapHeartbeatRemote.setExtraParams(extraParams)
    }

    /**
     * setGid and setOAID each send a one-key object through setExtraParams; for example,
     * setGid(null) sends {"gid":""}.
     */
    internal fun setGid(gid: String?) {
        if (!initialized.get()) {
            return
        }
        TapLogger.logd(TAG, "setGid = $gid")
        val extraParams = JSONObject()
        extraParams.put("gid", gid ?: "")
        TapHeartbeatRemote.setExtraParams(extraParams.toString())
    }

    internal fun setOAID(oaid: String?) {
        if (!initialized.get()) {
            return
        }
        TapLogger.logd(TAG, "setOAID = $oaid")
        val extraParams = JSONObject()
        extraParams.put("oaid", oaid ?: "")
        TapHeartbeatRemote.setExtraParams(extraParams.toString())
    }
}
