/*
 * Decodes server error bodies via kotlinx.serialization.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ERROR {

    @Required
    var code: Int = -1

    @Required
    var error: String? = null

    @SerialName("error_description")
    lateinit var description: String

    @SerialName("msg")
    lateinit var message: String

}
