/*
 * Writes through android.util.Log. Warnings and errors are written whatever enableLog says.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

/** The TapTap SDK's log; debug and info lines are written only while enableLog is on. */
object TapLogger {
    private const val DEFAULT_TAG = "TapTapSdk"

    @JvmStatic
    var enableLog: Boolean = false

    @JvmStatic
    @JvmOverloads
    fun logd(tag: String, msg: Any?, e: Throwable? = null) {
        // A null msg is written as "null".
        if (enableLog) Log.d(tag, msg.toString(), e)
    }

    @JvmStatic
    fun logi(tag: String, msg: String) {
        if (enableLog) Log.i(tag, msg)
    }

    @JvmStatic
    fun logw(msg: String) = logw(DEFAULT_TAG, msg)

    @JvmStatic
    fun logw(tag: String = DEFAULT_TAG, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        // The message falls back to the throwable's message, then to an empty string.
        Log.e(tag, msg ?: throwable?.message ?: "", throwable)
    }

    @JvmStatic
    @JvmName("logeWithError")
    fun loge(tag: String, msg: String? = null, e: Throwable) = loge(tag, msg, throwable = e)
}
