/*
 * Serializable region entry; the JSON key "editable" fills regionEditable, which defaults to
 * false.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class REGION {
    var id: String? = null
    var name: String? = null
    var icon: String? = null

    @SerialName("editable")
    var regionEditable = false
}
