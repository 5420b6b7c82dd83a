/*
 * Reads the device brand and model from Build and the screen size in pixels from the display
 * metrics, height first and then width.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.os.Build

object DeviceUtils {
    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    /** [height, width] of the screen in pixels. */
    fun getDeviceSize(context: Context): IntArray =
        context.resources.displayMetrics.let { intArrayOf(it.heightPixels, it.widthPixels) }
}
