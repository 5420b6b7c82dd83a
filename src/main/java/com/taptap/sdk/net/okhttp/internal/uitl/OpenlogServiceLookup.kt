/*
 * Asks the service registry for the openlog service, requests an instance for the core project,
 * and returns it only if it implements the openlog interface.
 */
package com.taptap.sdk.net.okhttp.internal.uitl

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.TapTapServices

internal object OpenlogServiceLookup : () -> ITapOpenlog? {

    override fun invoke(): ITapOpenlog? {
        val log =
            TapTapServices.find("TapTapOpenlog")?.execute(
                TapTapKit.getContext(),
                "obtainOpenlog", mapOf(
                    "project" to "TapSDKCore"
                )
            )
        return log as? ITapOpenlog
    }
}
