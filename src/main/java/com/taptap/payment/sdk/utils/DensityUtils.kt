/*
 * dpToPx uses the system display's density, not that of a given context; the Int form rounds, so
 * 3dp at density 2.625 gives 8.
 */
package com.taptap.payment.sdk.utils

import android.content.Context
import android.content.res.Resources

object DensityUtils {
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
