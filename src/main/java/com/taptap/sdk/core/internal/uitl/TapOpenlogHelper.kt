/*
 * Forwards business and technical log events to an openlog service looked up lazily through
 * TapTapServices with project TapSDKCore. When no such service is found, the report is dropped,
 * but the payload block still runs.
 */
package com.taptap.sdk.core.internal.uitl

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices

internal object TapOpenlogHelper {

    private const val TAG = "TapOpenlogHelper-core"

    private val openlog by lazy {
        TapTapServices.find("TapTapOpenlog")
            ?.execute(
                TapTapKit.getContext(), "obtainOpenlog",
                mapOf("project" to "TapSDKCore"),
            ) as? ITapOpenlog
    }

    /**
     * A block that throws is logged and replaced by an empty map, so the event is still reported
     * with no fields.
     */
    fun reportBusinessLog(action: String, block: () -> Map<String, String>) {
        // 无论是否有接口实现，都应该调用 block
        val value = try {
            block()
        } catch (e: Exception) {
            TapLogger.logd(TAG, e)
            emptyMap()
        }
        openlog?.reportBusinessLog(action, value)
    }

    fun reportTechnicalLog(action: String, block: (() -> Map<String, String>)? = null) {
        // 无论是否有接口实现，都应该调用 block
        val value = try {
            block?.invoke() ?: emptyMap()
        } catch (e: Exception) {
            TapLogger.logd(TAG, e)
            emptyMap()
        }
        openlog?.reportTechnicalLog(action, value)
    }

}
