package com.taptap.sdk.net.okhttp.internal.uitl

import com.taptap.sdk.kit.internal.TapLogger

/** Technical logs of the HTTP module, to the openlog service found by OpenlogServiceLookup. */
internal object TapOpenlogHelper {
    private val openlog by lazy { OpenlogServiceLookup() }

    fun reportTechnicalLog(action: String, block: () -> Map<String, String?>) {
        val value = try {
            block().mapValues { it.value ?: "" }
        } catch (e: Exception) {
            TapLogger.logd("TapOpenlogHelper-net", e)
            emptyMap()
        }
        openlog?.reportTechnicalLog(action, value)
    }
}
