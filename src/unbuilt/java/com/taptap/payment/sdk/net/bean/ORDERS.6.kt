package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ORDERS {

  // A purchase that also carries an optional generic payload, sent as "params".
  @Serializable
  open class RESPONSE<T> : PURCHASE() {
    /**
     * A missing "params" key decodes as null content.
     */
    @SerialName("params")
    var content: T? = null
  }
}
