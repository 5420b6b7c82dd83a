package com.taptap.sdk.core

import org.json.JSONObject

object TapTapEvent {
    /** Properties computed anew for every event. */
    interface TapEventDynamicProperties {
        val dynamicProperties: JSONObject?
    }
}
