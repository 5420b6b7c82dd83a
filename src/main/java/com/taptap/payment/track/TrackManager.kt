package com.taptap.payment.track

import android.content.Context
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices

/**
 * Carries the payment's track events to the TapTap openlog service ("TapTapOpenlog"), and to the
 * log when no openlog is registered. Every event holds the common values of the current pay session.
 */
object TrackManager {
    private const val TAG = "TapPaymentTrack"

    private var openlog: ITapOpenlog? = null
    internal val common = mutableMapOf<String, String>()

    fun init(context: Context) {
        openlog = TapTapServices.find(TapTapServices.SERVICE_OPENLOG)
            ?.execute(context, "obtainOpenlog", mapOf("project" to "TapPayment")) as? ITapOpenlog
    }

    /** Starts a new pay session: the values of the previous one are dropped. */
    fun reset() {
        common.clear()
    }

    internal fun business(action: String, values: Map<String, Any?>) = send(true, action, values)

    internal fun technical(action: String, values: Map<String, Any?>) = send(false, action, values)

    private fun send(business: Boolean, action: String, values: Map<String, Any?>) {
        val content = common + values.mapValues { it.value?.toString() ?: "" }
        TapLogger.logd(TAG, "$action $content")
        openlog?.let {
            if (business) it.reportBusinessLog(action, content) else it.reportTechnicalLog(action, content)
        }
    }
}

object TrackSessionCreator {
    /** A fresh id for one pay session; it is also stored as the session's common value. */
    fun createSessionId(): String = java.util.UUID.randomUUID().toString().also {
        TrackManager.common["session_id"] = it
    }
}
