package com.taptap.sdk.kit.internal.net

/** The server's clock as the SDK knows it: the device clock plus the offset of the last answer. */
object TapTime {
    @Volatile
    private var offsetMillis = 0L

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis() + offsetMillis

    @JvmName("obtainCurrentTimeInMillis")
    fun getCurrentTimeInMillis(): Long = currentTimeInMillis

    /** Takes the server's "now" (seconds) so that later signatures carry its time. */
    fun fixInvalidTime(now: Long?) {
        if (now != null && now > 0) offsetMillis = now * 1000 - System.currentTimeMillis()
    }
}
