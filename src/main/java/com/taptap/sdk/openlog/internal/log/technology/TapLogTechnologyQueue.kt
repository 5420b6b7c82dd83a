/*
 * Technology-log queue that uses the shared BaseTapLogQueue upload logic with its own tag and
 * upload path.
 */
package com.taptap.sdk.openlog.internal.log.technology

import com.taptap.sdk.openlog.internal.TapOpenlogInner
import com.taptap.sdk.openlog.internal.log.BaseTapLogQueue

/** The queue of the technology logs. */
internal object TapLogTechnologyQueue : BaseTapLogQueue() {
    override val tag: String = "TapLogTechnologyQueue"
    override val urlPath: String = "/putrecords/technology"
    /**
     * Read on each use: region type 1 picks the global host, and any other value picks the other
     * host.
     */
    override val host: String
        get() = if (TapOpenlogInner.getRegionType() == 1) "openlog.global.example" else "openlog.cn.example"

    fun getSingleThreadExecutor() = singleThreadExecutor
}
