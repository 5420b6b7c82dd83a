/*
 * Wraps the decoded response, which holds a list of provider parameters.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Serializable

@Serializable
internal class GET_PARAMS {

    @Serializable
    class RESPONSE {
        lateinit var list: List<PROVIDER_PARAMS>
    }
}
