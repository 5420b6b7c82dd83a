package com.taptap.sdk.core.internal.event

/** The kinds of TapTap events; type is the name sent to the server. */
enum class TapEventType(val type: String) {
    TRACK("track"),
    DEVICE_INITIALISE("initialise"),
    DEVICE_UPDATE("update"),
    DEVICE_ADD("add"),
    USER_INITIALISE("initialise"),
    USER_UPDATE("update"),
    USER_ADD("add"),
}
