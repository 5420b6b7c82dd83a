package com.taptap.sdk.gid.internal.util

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices

/** Technical logs of this module, to the openlog service when one is registered. */
internal object TapOpenlogHelper {
    private val openlog by lazy {
        TapTapServices.find(TapTapServices.SERVICE_OPENLOG)
            ?.execute(TapTapKit.getContext(), "obtainOpenlog", mapOf("project" to "TapGid")) as? ITapOpenlog
    }

    fun reportTechnicalLog(action: String, properties: Map<String, String?> = emptyMap()) {
        openlog?.reportTechnicalLog(action, properties.mapValues { it.value ?: "" })
    }
}
