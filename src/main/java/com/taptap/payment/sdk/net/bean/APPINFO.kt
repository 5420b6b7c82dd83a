/*
 * Holds an app's id, title, labels and icon, decoded with kotlinx.serialization.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class APPINFO {
    var id:String? = null
    var title:String? = null
    @SerialName(value = "title_labels")
    var titleLabels:List<String>? = null
    /**
     * Never null; a new IMAGE is used when the key is absent.
     */
    var icon:IMAGE = IMAGE()
}
